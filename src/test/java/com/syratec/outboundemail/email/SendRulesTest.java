/*
 * Checks the outbound sending rules against the shared mail server MAIL and the test database. It
 * covers how the SMTP sender picks a connection mode and when it holds back a password, which
 * send-data class an account row loads as, how attachment moves and copies refuse paths that leave
 * the tenant's folders, and delivery through the retry queue. Every sender test builds its message
 * with the email helper, so each one runs on an account that SCCDataService loads by profile id.
 */
package com.syratec.outboundemail.email;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.util.ServerSetupTest;
import com.syratec.outboundemail.ServiceTestSupport;
import com.syratec.outboundemail.model.ErrorCodes;
import com.syratec.outboundemail.service.EmailRetryService;
import com.syratec.outboundemail.service.SCCDataService;
import com.syratec.text.common.OutboundEmailRequest;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SendRulesTest extends ServiceTestSupport {

    @Autowired
    SCCDataService data;
    @Autowired
    AttachmentService attachmentService;

    /**
     * Builds an EmailInfo with one fixed recipient, an HTML body and a fresh interaction id. The
     * account is loaded for the given profile and given the test DOMAIN before it is wrapped, so a
     * caller chooses only the account and the subject.
     */
    private EmailInfo email(long profileId, String subject) {
        OutboundEmailRequest request = new OutboundEmailRequest();
        request.setToAddresses("customer@example.com");
        request.setSubject(subject);
        request.setBody("<p>Hello</p>");
        request.setInteractionId(id());
        MailAccountSendData account = data.loadMailAccount(TENANT, profileId);
        account.setDomainId(DOMAIN);
        return new EmailInfo(request, account);
    }

    @Test
    void smtpTriesSslThenStarttlsThenPlainUntilOneConnectsAndSendsAPasswordOnlyOverTls() throws Exception {
        // The unique subject lets awaitMail find this message among everything the shared server
        // has received. The send succeeds and getUseSSL records SMTP, the plain mode, rather than
        // an SSL or STARTTLS one.
        EmailInfo plainServer = email(smtpAccount(), "Order " + id());
        assertThat(new SmtpSender(plainServer, (SmtpMailAccountSendData) plainServer.getMailAccountSendData())
                .sendImplInternal()).isEqualTo(ErrorCodes.GENERAL_SUCCESS);
        assertThat(plainServer.getUseSSL()).isEqualTo(EmailServerType.SMTP);
        awaitMail(plainServer.getSubject());

        // When no mode connects, the sender returns CONN_FAILED and getUseSSL ends as INVALID.
        EmailInfo noServer = email(unreachableAccount(), "Unsent");
        assertThat(new SmtpSender(noServer, (SmtpMailAccountSendData) noServer.getMailAccountSendData())
                .sendImplInternal()).isEqualTo(ErrorCodes.CONN_FAILED);
        assertThat(noServer.getUseSSL()).isEqualTo(EmailServerType.INVALID);

        // The login is registered on the server, so a refused send cannot come from an unknown
        // user. On the plain SMTP port, an account with credentials gets CONN_FAILED and no
        // message arrives, because the password is sent only over SSL or STARTTLS.
        MAIL.setUser("exchange-user@example.com", "exchange-user", "exchange-secret");
        EmailInfo withPassword = email(account("127.0.0.1", ServerSetupTest.SMTP.getPort(), 0, 11L, 12L, null),
                "Password " + id());
        assertThat(new SmtpSender(withPassword, (SmtpMailAccountSendData) withPassword.getMailAccountSendData())
                .sendImplInternal()).isEqualTo(ErrorCodes.CONN_FAILED);
        // The inbox is read directly here, because the message must be absent, not merely late.
        assertThat(MAIL.getReceivedMessages()).extracting(MimeMessage::getSubject).doesNotContain(withPassword.getSubject());
    }

    /**
     * The third account argument and the accountType column together choose the class. An account
     * with 2 loads as Exchange even without accountType 8. With accountType 8, an account with 0
     * loads as Exchange and one with 1 loads as SMTP. Only loading is checked, so the Exchange
     * URLs are never contacted.
     */
    @Test
    void accountTypeAndSmtpOutboundChooseTheExchangeOrSmtpSender() {
        int port = ServerSetupTest.SMTP.getPort();
        long exchangeOutbound = account("https://exchange.example/EWS", port, 2, 11L, 12L, null);
        long exchangeAccount = account("https://exchange.example/EWS", port, 0, 11L, 12L, null);
        long exchangeAccountSmtpOutbound = account("127.0.0.1", port, 1, null, null, null);
        jdbc.update("UPDATE mailaccounts SET accountType = 8 WHERE profileId IN (?, ?)", exchangeAccount,
                exchangeAccountSmtpOutbound);

        assertThat(data.loadMailAccount(TENANT, exchangeOutbound)).isInstanceOf(ExchangeMailAccountSendData.class)
                .extracting(MailAccountSendData::getSmtpUsername).isEqualTo("exchange-user");
        assertThat(data.loadMailAccount(TENANT, exchangeAccount)).isInstanceOf(ExchangeMailAccountSendData.class);
        assertThat(data.loadMailAccount(TENANT, exchangeAccountSmtpOutbound)).isInstanceOf(SmtpMailAccountSendData.class);
        assertThat(data.loadMailAccount(TENANT, smtpAccount())).isInstanceOf(SmtpMailAccountSendData.class)
                .matches(MailAccountSendData::isAnonymous);
    }

    @Test
    void attachmentsAreOnlyMovedOrCopiedWithinTheTenantsFolders() throws Exception {
        String interactionId = id();
        // The file sits beside the attachments root, so "../" plus its name points at a real file
        // just outside the tenant's folders.
        Path outside = attachments().getParent().resolve("outside-" + id() + ".txt");
        Files.writeString(outside, "secret");
        String escaping = "../" + outside.getFileName();

        // A refused move returns the path it was given and leaves the file where it was. A refused
        // copy gives an info with no upload id.
        assertThat(attachmentService.moveAttachmentToInteractionDirectory(TENANT, interactionId, "u", escaping, null))
                .isEqualTo(escaping);
        assertThat(outside).exists();
        assertThat(attachmentService.copyFileToInteractionDirectory(TENANT, interactionId, escaping).getUploadId())
                .isNull();

        // A real upload cannot be renamed out of the folders either: a new name that climbs two
        // levels up is refused the same way, and the upload stays in place.
        String upload = upload("uploads/" + id() + "/a.txt", "a.txt", "a").getString("diskFileName");
        assertThat(attachmentService.moveAttachmentToInteractionDirectory(TENANT, interactionId, "u", upload,
                "../../escape.txt")).isEqualTo(upload);
        assertThat(attachments().resolve(upload)).exists();
        // With a plain name, the upload moves to <interaction>/outbound/<name>, here b.txt. Moving
        // that result again with the name c.txt returns its current path unchanged.
        assertThat(attachmentService.moveAttachmentToInteractionDirectory(TENANT, interactionId, "u", upload, "b.txt"))
                .isEqualTo(interactionId + "/outbound/b.txt");
        assertThat(attachmentService.moveAttachmentToInteractionDirectory(TENANT, interactionId, "u",
                interactionId + "/outbound/b.txt", "c.txt")).isEqualTo(interactionId + "/outbound/b.txt");
    }

    /**
     * Nothing is sent directly here. Delivery is left to the retry service, reached through its
     * static instance, and awaitMail waits for the unique subject to arrive.
     */
    @Test
    void anEmailHandedToTheRetryQueueIsSentLater() throws Exception {
        EmailInfo email = email(smtpAccount(), "Retried " + id());
        EmailRetryService.getInstance().addEmailForRetry(email);
        awaitMail(email.getSubject());
    }
}
