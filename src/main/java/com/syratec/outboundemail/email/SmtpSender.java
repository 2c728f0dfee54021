/*
 * Sends one queued email over SMTP with Jakarta Mail. The constructor picks credentials, either
 * the account's username and password or an OAuth2 token looked up through the TokenManager.
 * sendImpl drives sendImplInternal, which tries up to three TLS modes in turn and calls
 * sendMessage once per attempt. Each attempt builds a new session and message (createSmtpMessage),
 * adds the HTML body and any attachments (setContentAndAttachment), then connects and transmits
 * (send). Outcomes travel as ErrorCodes, and the temporary cloud attachment directory is cleared
 * only after the last attempt, because attachment files are read at send time.
 */
package com.syratec.outboundemail.email;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.oauth2.OAuth2Utils;
import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.foundation.oauth2.model.Token;
import com.syratec.notifications.NotificationManager;
import com.syratec.outboundemail.exception.MessagingException;
import com.syratec.outboundemail.metrics.FailType;
import com.syratec.outboundemail.metrics.MetricMonitorRegistry;
import com.syratec.outboundemail.model.ErrorCodes;
import com.syratec.outboundemail.util.Utilities;
import com.syratec.services.email.api.models.Attachment;
import com.syratec.text.common.FileUploadInfo;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtpSender extends EmailSender {

    /**
     * Besides being the connection port, 587 selects STARTTLS as the first TLS mode in
     * sendImplInternal; any other port starts with implicit SSL.
     */
    private final int smtpPort;
    private final String hostname;
    final String username;
    final String password;
    /**
     * Set to true by send when connecting throws a MessagingException; nothing in this class
     * resets it.
     */
    boolean isConnectionError = false;
    /**
     * Counts sendMessage calls, so after one send it holds 1 to 3 depending on how many connection
     * retries ran.
     */
    int counter = 0;
    /**
     * Field initializers run after super() returns and before the constructor body, so this lookup
     * has already happened when the constructor calls getToken.
     */
    private TokenManager tokenManager = SccAppContextUtil.getService(TokenManager.class);
    private Token token;

    private static final Logger LOGGER = LoggerFactory.getLogger(SmtpSender.class);

    @Autowired
    NotificationManager notificationManager;

    /**
     * getToken may set this during construction; that happens after this initializer has run, so
     * the value it sets is kept.
     */
    private boolean isTokenRevoked = false;

    SmtpSender(EmailInfo emailInfo, SmtpMailAccountSendData smtpMailAccount) {
        super(emailInfo, smtpMailAccount);

        this.smtpPort = smtpMailAccount.getSmtpPort();
        this.hostname = smtpMailAccount.getSmtpHost();
        // With OAuth2 the token's username and access token act as the SMTP login. The access
        // token is sent as the password through the XOAUTH2 mechanism set in getSessProperties.
        if (smtpMailAccount.isOAuth2Authentication()) {
            token = getToken(smtpMailAccount.getTenantId(), smtpMailAccount.getTokenId());
            if (token != null) {
                this.username = token.getUsername();
                this.password = token.getAccessTokenValue();
            } else {
                // Empty credentials make areCredentialsConfigured false, so send returns
                // AUTHENTICATION_FAILED (or OAUTH2_TOKEN_REVOKED) without connecting, unless the
                // account is anonymous.
                this.username = "";
                this.password = "";
            }
        } else {
            this.username = smtpMailAccount.getSmtpUsername();
            this.password = smtpMailAccount.getSmtpPassword();
        }
    }

    /**
     * Sends the actual mails from mail queue
     *
     * @return true when the email was sent
     * @throws MessagingException if sending failed
     */
    @Override
    boolean sendImpl() throws MessagingException {
        try {
            // A non-success code becomes this package's MessagingException carrying that code. The
            // catch just below rethrows it unchanged, so the code reaches the caller.
            ErrorCodes erroCode = sendImplInternal();
            if (erroCode == ErrorCodes.GENERAL_SUCCESS) {
                return true;
            } else {
                throw new MessagingException("Failed sending email", erroCode);
            }
        } catch (MessagingException ex) {
            //send error should already have been logged
            throw ex;
        } catch (Exception e) {
            // Any other exception, such as the SendFailedException from createSmtpMessage when no
            // recipient remains, is logged here and reported as GENERAL_ERROR.
            LOGGER.error(e.getMessage(), e);
            throw new MessagingException("Failed sending email", ErrorCodes.GENERAL_ERROR);
        }
    }

    ErrorCodes sendImplInternal() throws Exception {
        ErrorCodes nRet;

        // The chosen mode is stored on emailInfo, and getSessProperties reads it back when
        // sendMessage builds the next session.
        if (smtpPort == 587) {
            emailInfo.setUseSSL(EmailServerType.SMTP);
        } else {
            emailInfo.setUseSSL(EmailServerType.EXCHANGE);
        }
        nRet = sendMessage();

        // Only the two connection codes cause a retry. Authentication, content and send failures
        // return after the first attempt. Example: port 465 tries SSL, then STARTTLS, then
        // neither.
        if (nRet == ErrorCodes.CONN_FAILED || nRet == ErrorCodes.COULD_NOT_CONNECT_TIMEOUT) {
            LOGGER.debug("Connection failed, retrying Email: {}", emailInfo.getLogString());
            if (emailInfo.getUseSSL() == EmailServerType.SMTP) {
                emailInfo.setUseSSL(EmailServerType.EXCHANGE);
            } else {
                emailInfo.setUseSSL(EmailServerType.SMTP);
            }
            nRet = sendMessage();
            if (nRet == ErrorCodes.CONN_FAILED || nRet == ErrorCodes.COULD_NOT_CONNECT_TIMEOUT) {
                LOGGER.debug("Connection failed, retrying without SSL Email: {}", emailInfo.getLogString());
                // INVALID matches neither switch case in getSessProperties, so the third attempt
                // enables neither implicit SSL nor STARTTLS.
                emailInfo.setUseSSL(EmailServerType.INVALID);
                nRet = sendMessage();
            }
        }

        if (nRet != ErrorCodes.GENERAL_SUCCESS) {
            LOGGER.error("Connection failed, giving up on Email: {}", emailInfo.getLogString());
        }

        // Runs only on the non-exception path, after all attempts, since downloaded attachment
        // files must stay on disk until transport.sendMessage has read them.
        clearTempCloudDirectory();

        return nRet;
    }

    private ErrorCodes sendMessage() throws Exception {
        counter++;
        // The message is rebuilt on every attempt because its session properties depend on the TLS
        // mode just chosen.
        Message message = createSmtpMessage();
        // first set content and attachments
        ErrorCodes nRet = setContentAndAttachment(message);
        // A requeue code is reported upward as success, so no retry or failure follows.
        if (nRet == ErrorCodes.EMAIL_REQUEUE) {
            return ErrorCodes.GENERAL_SUCCESS;
        }
        if (nRet == ErrorCodes.GENERAL_ERROR) {
            return nRet;
        }
        // now send the messages
        return send(message);
    }

    private ErrorCodes setContentAndAttachment(Message message) {
        try {
            // The body goes inside multipart/alternative, which is wrapped in a part of a
            // multipart/mixed container. Attachments are then added as siblings of that wrapper.
            if (emailInfo.hasAttachmentOnNAS() || emailInfo.hasAttachmentsOnCloud()) {
                // add body and attachments from NAS or cloud
                MimeBodyPart wrap = new MimeBodyPart();
                MimeMultipart multipartMixed = new MimeMultipart("mixed");
                MimeMultipart multipartAlternative = new MimeMultipart("alternative");
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setContent(getEmailBody(), "text/html; charset=UTF-8");
                multipartAlternative.addBodyPart(messageBodyPart);
                wrap.setContent(multipartAlternative);
                multipartMixed.addBodyPart(wrap);
                // An empty emailId selects the NAS source; otherwise the cloud source is used. An
                // email that has cloud attachments but no emailId goes to the NAS path, where
                // addAttachmentsFromNAS returns false, and this becomes GENERAL_ERROR.
                if (StringUtils.isEmpty(emailInfo.getEmailId())) {
                    if (!addAttachmentsFromNAS(multipartMixed)) {
                        throw new jakarta.mail.MessagingException("Failed adding attachments from NAS");
                    }
                } else {
                    addAttachmentsFromCloud(multipartMixed);
                }
                message.setContent(multipartMixed);

                LOGGER.debug("All attachments added for username {}", username);
            } else {
                message.setContent(getEmailBody(), "text/html; charset=UTF-8");
            }

        } catch (jakarta.mail.MessagingException mex) {
            // NAS and cloud attachment failures both end here, raise the email-creation metric,
            // and return GENERAL_ERROR, which sendMessage returns without sending.
            LOGGER.error("Error while setting content and attachment for {}", emailInfo.getItemId(), mex);
            MetricMonitorRegistry.incOEFailure(new MetricMonitorRegistry.CampaignKey(mailAccount.getProfileId(), mailAccount.getDomainId()), FailType.EMAIL_CREATION_FAIL);
            return ErrorCodes.GENERAL_ERROR;
        }
        return ErrorCodes.GENERAL_SUCCESS;
    }

    private boolean areCredentialsConfigured() {
        return username != null && !username.isEmpty() && password != null && !password.isEmpty();
    }

    private ErrorCodes send(Message message) {
        // A revocation detected in getToken fails every attempt at once, before any connection is
        // opened.
        if (isTokenRevoked) {
            return ErrorCodes.OAUTH2_TOKEN_REVOKED;
        }
        if (!areCredentialsConfigured() && !mailAccount.isAnonymous()) {
            return ErrorCodes.AUTHENTICATION_FAILED;
        }
        Session s = message.getSession();
        if (s == null) {
            // Fallback only; messages from createSmtpMessage always carry the session built from
            // getSessProperties.
            s = Session.getDefaultInstance(System.getProperties(), null);
        }

        Transport transport = null;

        // while message is connecting, we may throw the following exceptions
        try {
            Address[] addresses = message.getAllRecipients();
            // The transport protocol is chosen from the first recipient's address type.
            // createSmtpMessage guarantees at least one recipient, so index 0 exists.
            transport = s.getTransport(addresses[0]);
            try {
                LOGGER.debug("Connecting to: {}", emailInfo.getLogString());
                // The final username and password fields always hold the credentials from
                // construction. Even after a refresh, each new attempt connects with these first.
                transport.connect(username, password);
            } catch (AuthenticationFailedException authExp) {
                if (mailAccount.isOAuth2Authentication()) {
                    // One refresh and one reconnect per attempt. If the reconnect throws, that
                    // exception leaves this inner try and is caught by the outer catch, which
                    // gives GENERAL_ERROR instead of a retry.
                    token = doRefreshToken(token, tokenManager);
                    if (token == null) {
                        LOGGER.error(authExp.getMessage(), authExp);
                        return ErrorCodes.AUTHENTICATION_FAILED;
                    }
                    transport.connect(token.getUsername(), token.getAccessTokenValue());
                } else {
                    LOGGER.error(authExp.getMessage(), authExp);
                    return ErrorCodes.AUTHENTICATION_FAILED;
                }
            } catch (jakarta.mail.MessagingException ex) {
                LOGGER.error("Exception in connecting to send email for {}", emailInfo.getLogString(), ex);
                MetricMonitorRegistry.incOEFailure(new MetricMonitorRegistry.CampaignKey(mailAccount.getProfileId(), mailAccount.getDomainId()), FailType.CONNECTION_FAIL);
                isConnectionError = true;
                // need to figure out what to return/what to differentiate between the below cases
                if (isTimeOutException(ex.getNextException()) || isAuthenticationOrConnectionTimeOutErrorMessage(ex)) {
                    return ErrorCodes.COULD_NOT_CONNECT_TIMEOUT;
                } else {
                    return ErrorCodes.CONN_FAILED;
                }
            }

            // if connected, then sending the message can fail in the next lines
            LOGGER.debug("Sending to: {}", emailInfo.getLogString());

            // The session sets mail.smtp.sendpartial. Valid recipients therefore still receive the
            // message, while any invalid ones raise SendFailedException into the catch below,
            // which returns GENERAL_ERROR.
            transport.sendMessage(message, addresses);
            LOGGER.debug("Success:  {}", emailInfo.getLogString());
        } catch (Exception ex) {
            LOGGER.error("Exception in connecting to send email for {}", emailInfo.getLogString(), ex);
            MetricMonitorRegistry.incOEFailure(new MetricMonitorRegistry.CampaignKey(mailAccount.getProfileId(), mailAccount.getDomainId()), FailType.EMAIL_SEND_FAIL);
            return ErrorCodes.GENERAL_ERROR;
        } finally {
            // Closing happens on every path, including the early returns inside the try. A failed
            // close is only logged and does not change the returned code.
            if (transport != null) {
                try {
                    transport.close();
                } catch (jakarta.mail.MessagingException e) {
                    LOGGER.error("Close transport failed", e);
                }
                transport = null;
            }
        }
        return ErrorCodes.GENERAL_SUCCESS;
    }

    /**
     * Returns null both for a missing token and for a refresh that throws TokenException, so the
     * caller tests null alone.
     */
    private Token doRefreshToken(Token token, TokenManager tokenManager) throws TokenException {
        if (token == null)
        {
            return null;
        }
        try {
            return tokenManager.refreshToken(token);
        } catch (TokenException e) {
            LOGGER.error("Error while refreshing refresh token for tokenId {}", token.getTokenId(), e);
            return null;
        }
    }

    private static boolean isTimeOutException(Throwable t) {
        return t instanceof SocketTimeoutException;
    }

    private static boolean isAuthenticationOrConnectionTimeOutErrorMessage(Exception ex) {
        String timeOutException = "java.net.SocketTimeoutException";

        /* Google has more detailed reason for 535 error code status, which is
            535-5.7.8 Username and password not accepted. Learn more at this link.
            To fix above error we have added "BadCredentials", that can be part of the message.
         */
        String badCredentials = "https://support.google.com/mail/?p=BadCredentials";

        // Matching is case-insensitive on the message text only; a null message counts as no
        // match.
        if (ex.getMessage() != null) {
            return StringUtils.containsIgnoreCase(ex.getMessage(), timeOutException) || StringUtils.containsIgnoreCase(ex.getMessage(), badCredentials);
        }
        return false;
    }

    private boolean addAttachmentsFromNAS(Multipart multipart) {
        if (!emailInfo.hasAttachmentOnNAS()) {
            // With no NAS attachments this returns false, and the caller treats that as a failure,
            // not as an empty success.
            return false;
        }
        final String mimeType = "application/octet-stream";
        DataSource source;
        Path attachmentPath;
        // BodyPart contains only one Part so we create a new body part for attachment
        BodyPart messageBodyPart;
        String fileNameKey;
        for (FileUploadInfo fileUpload : emailInfo.getListOfFileUploads().values()) {

            messageBodyPart = new MimeBodyPart();
            try {
                attachmentPath = null;
                try {
                    // A null path skips this upload without error; the loop goes on with the next
                    // one.
                    attachmentPath = getFilePath(fileUpload);
                } catch (BeansException | IOException e1) {
                    LOGGER.error("Error while processing attachments for {}", emailInfo.getLogString(), e1);
                    return false;
                }
                if (attachmentPath != null) {
                    try (InputStream inputStream = Files.newInputStream(attachmentPath)) {
                        // ByteArrayDataSource reads the whole file into memory, so the stream can
                        // be closed right after this block.
                        source = new ByteArrayDataSource(inputStream, mimeType);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        messageBodyPart.setFileName(fileUpload.getOrigFileName());
                        if (fileUpload.isInline()) {
                            // The Content-ID is the original name up to its first dot, for example
                            // "logo.png" gives "<logo>" and "my.logo.png" gives "<my>". HTML that
                            // references an inline image must use this key.
                            fileNameKey = "<" + StringUtils.substringBefore(fileUpload.getOrigFileName(), ".") + ">";
                            messageBodyPart.setHeader("Content-ID", fileNameKey);

                            messageBodyPart.setDisposition(MimeBodyPart.INLINE);
                        }
                        LOGGER.debug("Adding attachment: file{} size{} fileName{}", attachmentPath.toString(),
                                fileUpload.getFileSize(), fileUpload.getOrigFileName());

                        multipart.addBodyPart(messageBodyPart);
                    }
                }
            } catch (IOException | jakarta.mail.MessagingException e) {
                // The first failing file aborts the rest. Parts already added stay in the
                // multipart, but the caller discards the whole message.
                LOGGER.error("Error while processing attachments for {}", emailInfo.getLogString(), e);
                return false;
            }

        }

        return true;
    }

    private void addAttachmentsFromCloud(Multipart multipart) throws jakarta.mail.MessagingException {
        if (!emailInfo.hasAttachmentsOnCloud()) {
            return;
        }

        // If the directory cannot be created, the method returns without adding attachments, and
        // the email is sent without them.
        if (!createTempCloudDirectory()) {
            return;
        }

        try {
            // add and process attachments
            for (Attachment att : emailInfo.getCloudAttachments().values()) {
                String filePath = "";
                DataSource source;

                String fileName = att.getFileName();
                // Names with directory parts are skipped, so downloads cannot be written outside
                // the temporary directory.
                if (!isPlainFileName(fileName)) {
                    LOGGER.error("Skipping attachment with invalid file name for {}", emailInfo.getLogString());
                    continue;
                }
                BodyPart messageBodyPart = new MimeBodyPart();

                // FileDataSource reads the downloaded file lazily, when the message is written.
                // That is why the directory is cleared in sendImplInternal and not here.
                File file = emailInfo.downloadAttachment(att.getId(), tempCloudDir.toAbsolutePath() + File.separator + fileName);
                source = new FileDataSource(file);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(fileName);
                if (att.isInline()) {
                    String fileNameKey = "<" + StringUtils.substringBefore(fileName, ".") + ">";
                    messageBodyPart.setHeader("Content-ID", fileNameKey);
                    messageBodyPart.setDisposition(MimeBodyPart.INLINE);
                }
                LOGGER.debug(String.format("SmtpSender.addAttachments() - adding attachment: file {} ", filePath));

                multipart.addBodyPart(messageBodyPart);
            }

        } catch (Exception e) {
            LOGGER.error("Exception in processing attachments for {}", emailInfo.getLogString(), e);
            // Any download or MIME error is wrapped, so setContentAndAttachment records one
            // email-creation failure and returns GENERAL_ERROR.
            throw new jakarta.mail.MessagingException("Failed adding attachments from cloud", e);
        }

    }

    private static boolean isPlainFileName(String fileName) {
        if (fileName == null) {
            // A null name counts as plain and is allowed through.
            return true;
        }
        // getFileName keeps only the last path element. "report.pdf" maps to itself and passes,
        // while "../x.pdf" maps to "x.pdf" and fails. A name the file system rejects makes
        // Paths.get throw, and the caller's catch turns that into a failure.
        Path name = Paths.get(fileName).getFileName();
        return name != null && name.toString().equals(fileName);
    }

    private Session getEmailSession() {
        return Session.getInstance(getSessProperties());
    }

    private Properties getSessProperties() {
        Properties props = new Properties();

        props.put("mail.smtp.user", emailInfo.getFromAddress());
        props.put("mail.smtp.host", hostname);
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        props.put("mail.smtp.debug", "true");
        props.put("mail.smtp.sendpartial", "true");
        // Anonymous accounts connect without SMTP AUTH. The STARTTLS requirement applies only when
        // credentials are sent.
        if (!mailAccount.isAnonymous()) {
            props.put("mail.smtp.auth", "true");
            // Credentials go over TLS only: a server without SSL or STARTTLS is refused.
            props.put("mail.smtp.starttls.required", "true");
        }
        // Both values come from the mail account and, per Jakarta Mail, are in milliseconds. The
        // write timeout reuses the read timeout.
        String timeout = String.valueOf(getMailAccount().getTimeout());
        String connTimeout = String.valueOf(getMailAccount().getConnectionTimeout());
        props.put("mail.smtp.connectiontimeout", connTimeout);
        props.put("mail.smtp.ssl.checkserveridentity", true);
        props.put("mail.smtp.timeout", timeout);
        props.put("mail.smtp.writetimeout", timeout);

        if(mailAccount.isOAuth2Authentication()) {
            props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
        }
        // SMTP turns on STARTTLS over a plain connection, EXCHANGE turns on implicit SSL from the
        // start, and any other mode adds neither.
        switch(emailInfo.getUseSSL()) {
            case SMTP:
                props.put("mail.smtp.starttls.enable", "true");
            break;
            case EXCHANGE:
                props.put("mail.smtp.ssl.enable", "true");
            break;
            default:
            break;
        }
        return props;
    }

    private Message createSmtpMessage() throws SendFailedException, Exception {
        Session session = getEmailSession();
        Message message = new MimeMessage(session);
        // Entries in emailInfo's headers are applied afterwards with setHeader, which replaces
        // these values when the names match.
        message.addHeader("Content-type", "multipart/alternative; charset=UTF-8");
        message.addHeader("format", "flowed");
        message.addHeader("Content-Transfer-Encoding", "8bit");
        message.setFrom(new InternetAddress(emailInfo.getFromAddress()));
        message.setSubject(emailInfo.getSubject());

        setHeaders(message);

        // The length > 3 test, like the ones for To, Cc and Bcc, treats very short strings as
        // absent. Reply-To then falls back to the From address.
        if (emailInfo.getMailAccountSendData().getEmailAddressOutbound() != null &&
            emailInfo.getMailAccountSendData().getEmailAddressOutbound().length() > 3) {
            message.setReplyTo(new Address[] { new InternetAddress(emailInfo.getMailAccountSendData().getEmailAddressOutbound()) });
        }
        String[] lvAddressArray = null;
        if (emailInfo.getToAddresses() != null && emailInfo.getToAddresses().length() > 3) {
            lvAddressArray = Utilities.parseAddress(emailInfo.getToAddresses());
            if (lvAddressArray.length > 0) {
                addRecipient(message, Message.RecipientType.TO, lvAddressArray);
            }
        }
        if (emailInfo.getCcAddresses() != null && emailInfo.getCcAddresses().length() > 3) {
            lvAddressArray = Utilities.parseAddress(emailInfo.getCcAddresses());
            if (lvAddressArray.length > 0) {
                addRecipient(message, Message.RecipientType.CC, lvAddressArray);
            }
        }
        if (emailInfo.getBccAddresses() != null && emailInfo.getBccAddresses().length() > 3) {
            lvAddressArray = Utilities.parseAddress(emailInfo.getBccAddresses());
            if (lvAddressArray.length > 0)
                addRecipient(message, Message.RecipientType.BCC, lvAddressArray);
        }
        // Blank entries are skipped in addRecipient, so all three lists can be present and still
        // give no recipient. That case is rejected here, before any connection is made.
        Address[] addresses = message.getAllRecipients();
        if (addresses == null || addresses.length == 0) {
            String noRecipientErr = String.format("Exception - no recipient addresses for " +
                    "tenantId[%s] userName[%s] to[%s]", emailInfo.getTenantId(), username, emailInfo.getToAddresses());
            throw new SendFailedException(noRecipientErr);
        }
        return message;
    }

    private void setHeaders(Message message) throws jakarta.mail.MessagingException {
        if (emailInfo.getHeaders().isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> header : emailInfo.getHeaders().entrySet()) {
            message.setHeader(header.getKey(), header.getValue());
        }
    }

    private void addRecipient(Message message, Message.RecipientType type, String[] addressArray) throws jakarta.mail.MessagingException {
        for (String addr : addressArray) {
            if (addr == null || addr.trim().length() == 0) {
                continue;
            }
            message.addRecipient(type, new InternetAddress(addr));
        }
    }

    private Token getToken(Long tenantId, Long tokenId) {
        try {
            return tokenManager.getToken(tenantId, tokenId);
        } catch (TokenException e) {
            // Only a revoked refresh token sets the flag. Other lookup failures just leave the
            // credentials empty.
            isTokenRevoked = OAuth2Utils.isRefreshTokenRevoked(e);
            LOGGER.error("Error getting tokenId {}", tokenId, e);
            return null;
        }
    }

}
