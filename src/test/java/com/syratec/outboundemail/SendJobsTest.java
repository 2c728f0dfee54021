/*
 * Drives the running service end to end: each test posts JSON to an email endpoint and then waits
 * on what the job leaves behind, such as mail caught by GreenMail, database rows, files on the NAS
 * and in the email store, captured log lines, metrics and messages on the agent-console queue.
 * Helpers from ServiceTestSupport seed profiles, interactions and uploads under fresh random ids,
 * so the tests can share one database and queue. Since awaitDispatch consumes queue messages,
 * dispatches are awaited by an interaction id or subject that only one test uses.
 */
package com.syratec.outboundemail;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.syratec.outbound.model.OEMessage;
import com.syratec.outboundemail.email.ChatTranscriptService;
import com.syratec.outboundemail.handler.OActionHandler;
import com.syratec.text.common.OEMessageType;
import com.syratec.text.common.OutboundEmailRequest;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Each send job from its endpoint to its end result: the email as received, the rows written and
 * the agent-console message.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SendJobsTest extends ServiceTestSupport {

    /**
     * Accounts made with this host, port 0 and smtpOutbound 2 are Exchange accounts; GreenMail
     * never receives their mail, so the tests check them through log lines and dispatch status
     * instead.
     */
    private static final String EXCHANGE_URL = "https://exchange.example/EWS/Exchange.asmx";

    /**
     * Called directly in the new-email test to get the boolean result of process without going
     * through HTTP.
     */
    @Autowired
    OActionHandler<OEMessage> handler;

    /**
     * The test endpoint answers with JSON in which sccDBInfo carries the result of the database
     * check.
     */
    @Test
    void testEndpointReportsTheDatabase() {
        assertThat(rest.getForObject("/outbound-email/test", String.class)).contains("\"sccDBInfo\":\"PASSED\"");
    }

    /**
     * Posts under domain 101, so the cloud copy is looked for in the email store's folder 101 by
     * cloudEmailOf.
     */
    @Test
    void autoReplyGoesToTheInteractionAndIsRecordedDispatchedAndSavedToTheCloud() throws Exception {
        long profileId = smtpAccount();
        String title = "Order " + id();
        String interactionId = interaction(profileId, "customer@example.com", "copy@example.com", "", title);

        // The request names no profile, addresses or subject; the assertions show To, Cc and the
        // "Re: " subject are taken from the interaction row seeded above.
        post("/domains/101/interactions/" + interactionId,
                new JSONObject().put("messageType", "AUTOREPLY").put("body", "<p>We got your mail</p>"));

        MimeMessage mail = awaitMail("Re: " + title);
        assertThat(mail.getHeader("To")[0]).isEqualTo("customer@example.com");
        assertThat(mail.getHeader("Cc")[0]).isEqualTo("copy@example.com");
        assertThat(GreenMailUtil.getBody(mail)).contains("We got your mail");
        JSONObject dispatch = awaitDispatch(interactionId);
        assertThat(dispatch.getJSONObject("header").getString("status")).isEqualTo("SUCCESS");
        // The reply row points at the interaction through parentId, and its id keys the status row
        // checked next.
        Map<String, Object> reply = awaitRow("SELECT * FROM socialitemsreplies WHERE parentId = ?", interactionId);
        assertThat(reply.get("toAddresses")).isEqualTo("customer@example.com");
        // Excludes PENDING so the wait lasts until the send has reached a final status.
        assertThat(awaitRow("SELECT status FROM outboundemail_status WHERE socialItemRepliesId = ? AND status <> 'PENDING'",
                reply.get("id")).get("status")).isEqualTo("SUCCESS");
        Path saved = await(() -> cloudEmailOf(interactionId));
        assertThat(new JSONObject(Files.readString(saved.resolve("email.json"))).getBoolean("completed")).isTrue();
        assertThat(saved.resolve("content/TEXT")).hasContent("<p>We got your mail</p>");
    }

    @Test
    void replyMovesAttachmentsInlinesImagesThreadsAndDispatches() throws Exception {
        long profileId = smtpAccount();
        String interactionId = interaction(profileId, "customer@example.com", "", "", "Question");
        replyHeaders(interactionId, new JSONObject().put("Message-ID", "<m1@example.com>").put("References", "<r0@example.com>"));
        JSONObject logo = upload("uploads/" + id() + "/logo.png", "logo.png", "png-bytes");
        JSONObject report = upload("uploads/" + id() + "/r.txt", "report.txt", "report-text");
        String subject = "Reply " + id();
        // The image points at the upload through the attachments URL with its upload id twice; the
        // mail must carry it as "cid:logo" with an inline part whose Content-ID is the file name
        // without extension.
        String body = "<p>See <img src=\"" + ATTACHMENTS_URL + interactionId + "/attachment_by_id/"
                + logo.getString("uploadId") + "/" + logo.getString("uploadId") + "\"></p>";

        post("/domains/100/interactions/" + interactionId, new JSONObject().put("messageType", "REPLY")
                .put("profileId", profileId).put("interactionId", interactionId).put("toAddresses", "customer@example.com")
                .put("subject", subject).put("body", body).put("fileUploads", new JSONArray().put(logo).put(report)));

        MimeMessage mail = awaitMail(subject);
        assertThat(mail.getHeader("In-Reply-To")[0]).isEqualTo("<m1@example.com>");
        // References keeps the answered mail's own References and appends its Message-ID, while
        // In-Reply-To is that Message-ID alone.
        assertThat(mail.getHeader("References")[0]).isEqualTo("<r0@example.com> <m1@example.com>");
        assertThat(GreenMailUtil.getBody(mail)).contains("cid:logo");
        BodyPart inline = part(mail, "logo.png");
        assertThat(inline.getHeader("Content-ID")[0]).isEqualTo("<logo>");
        assertThat(inline.getDisposition()).isEqualTo("inline");
        assertThat(part(mail, "report.txt").getDisposition()).isEqualTo("attachment");
        // Both uploads are moved from their upload folders into the interaction's outbound folder,
        // and file_uploads is rewritten to the new path.
        assertThat(attachments().resolve(interactionId + "/outbound/logo.png")).hasContent("png-bytes");
        assertThat(jdbc.queryForObject("SELECT disk_file_name FROM file_uploads WHERE upload_id = ?", String.class,
                report.getString("uploadId"))).isEqualTo(interactionId + "/outbound/report.txt");
        JSONObject dispatch = awaitDispatch(subject);
        assertThat(dispatch.getJSONObject("header").getString("msgType")).isEqualTo("MSG_OES_EMAIL_REPLY");
        assertThat(dispatch.getJSONObject("body").getString("attachments")).contains(report.getString("uploadId"));

        // an upload that can't be read fails the reply instead of being left out
        JSONObject gone = new JSONObject().put("uploadId", id()).put("diskFileName", "uploads/" + id() + "/gone.txt")
                .put("origFileName", "gone.txt");
        // Runs once against the GreenMail account and once against a new Exchange account; the
        // upload has neither a file nor a file_uploads row, and both sends must end FAILED.
        for (long account : new long[] {profileId, account(EXCHANGE_URL, 0, 2, 11L, 12L, null)}) {
            String unsent = "Unreadable " + id();
            post("/domains/100/interactions/" + interactionId, new JSONObject().put("messageType", "REPLY")
                    .put("profileId", account).put("toAddresses", "customer@example.com").put("subject", unsent)
                    .put("fileUploads", new JSONArray().put(gone)));
            assertThat(awaitDispatch(unsent).getJSONObject("header").getString("status")).isEqualTo("FAILED");
        }
    }

    /**
     * The icon upload names a bare diskFileName and sets chatTranscriptIcon; the assertion shows
     * its bytes come from the classpath resource /template/paperclip.png, not from the NAS.
     */
    @Test
    void transcriptAttachesTheChatIconFromTheTemplate() throws Exception {
        long profileId = smtpAccount();
        String subject = "Transcript " + id();

        post("/domains/100/interactions/" + id(), new JSONObject().put("messageType", "TRANSCRIPT")
                .put("profileId", profileId).put("toAddresses", "customer@example.com").put("subject", subject)
                .put("body", "<p>Agent: hello <img src=\"cid:paperclip\"></p>")
                .put("fileUploads", new JSONArray().put(new JSONObject().put("diskFileName", "paperclip.png")
                        .put("origFileName", "paperclip.png").put("inline", true).put("chatTranscriptIcon", true))));

        BodyPart icon = part(awaitMail(subject), "paperclip.png");
        assertThat(icon.getHeader("Content-ID")[0]).isEqualTo("<paperclip>");
        // These bytes are also the expected content for every icon file in the concurrent rounds
        // below.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        icon.getDataHandler().writeTo(bytes);
        assertThat(bytes.toByteArray()).isEqualTo(getClass().getResourceAsStream("/template/paperclip.png").readAllBytes());

        // transcripts sent at once, while the icon is first extracted, each get all of it
        ExecutorService senders = Executors.newFixedThreadPool(8);
        // Each of 200 rounds uses a fresh ChatTranscriptService, so the icon is extracted anew
        // while eight callers ask for it at once. The pool has eight threads, so all eight tasks
        // can block on the latch together; the 5 ms sleep gives them time to reach it before the
        // release.
        for (int round = 0; round < 200; round++) {
            ChatTranscriptService firstUse = new ChatTranscriptService();
            CountDownLatch start = new CountDownLatch(1);
            List<Future<File>> icons = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                icons.add(senders.submit(() -> {
                    start.await();
                    return firstUse.getAttachmentIcons();
                }));
            }
            Thread.sleep(5);
            start.countDown();
            for (Future<File> each : icons) {
                // Each caller's file must hold the whole icon, which fails if one caller sees a
                // file another is still writing.
                assertThat(each.get()).hasBinaryContent(bytes.toByteArray());
            }
        }
        // Stops the pool's threads after the last round.
        senders.shutdown();
    }

    /**
     * The image sits in another interaction's attachment folder; the send must copy it into this
     * interaction's outbound folder, record it in file_uploads and rewrite the dispatched body to
     * the attachment_by_id URL of the new upload.
     */
    @Test
    void newEmailCopiesAnImageOfAnotherInteractionAndIsDispatchedAsCompose() throws Exception {
        long profileId = smtpAccount();
        String sourceId = id();
        String interactionId = id();
        Files.createDirectories(attachments().resolve(sourceId));
        Files.writeString(attachments().resolve(sourceId + "/photo.png"), "photo-bytes");
        String subject = "New " + id();
        JSONObject request = new JSONObject().put("messageType", "NEW").put("interactionId", interactionId)
                .put("userId", 42).put("toAddresses", "customer@example.com").put("subject", subject)
                .put("body", "<p><img src=\"" + ATTACHMENTS_URL + sourceId + "/photo.png\"></p>");

        // The copy made through toString leaves the original request untouched; the (Object) cast
        // picks the put overload taking an Object, and org.json removes a key when put gets null,
        // so the copy has no subject and the endpoint must answer 5xx.
        assertThat(post("/domains/100/profiles/" + profileId, new JSONObject(request.toString()).put("subject",
                (Object) null)).getStatusCode().is5xxServerError()).isTrue();
        // The profile comes from the path here, not from the request body.
        post("/domains/100/profiles/" + profileId, request);

        MimeMessage mail = awaitMail(subject);
        assertThat(GreenMailUtil.getBody(mail)).contains("cid:photo");
        assertThat(part(mail, "photo.png").getHeader("Content-ID")[0]).isEqualTo("<photo>");
        String uploadId = jdbc.queryForObject("SELECT upload_id FROM file_uploads WHERE disk_file_name = ?",
                String.class, interactionId + "/outbound/photo.png");
        JSONObject dispatch = awaitDispatch(interactionId);
        assertThat(dispatch.getJSONObject("header").getString("msgType")).isEqualTo("MSG_OES_EMAIL_COMPOSE");
        assertThat(dispatch.getJSONObject("header").getLong("userId")).isEqualTo(42);
        assertThat(dispatch.getJSONObject("body").getString("body"))
                .contains(ATTACHMENTS_URL + interactionId + "/attachment_by_id/" + uploadId);

        // Built by hand and given the closed-port account, so process must return false when the
        // connection fails.
        OutboundEmailRequest unsent = new OutboundEmailRequest();
        unsent.setMessageType(OEMessageType.NEW);
        unsent.setInteractionId(id());
        unsent.setToAddresses("customer@example.com");
        unsent.setSubject("Unsent");
        assertThat(handler.process(new OEMessage(DOMAIN, unreachableAccount(), unsent))).isFalse();
    }

    /**
     * The account's own GreenMail settings are not used for the From; the mail goes over the
     * system SMTP with its no-reply sender, and the status row records the OUTBOUND direction from
     * the request.
     */
    @Test
    void notificationGoesOverTheSystemSmtpAndIsRecorded() throws Exception {
        long profileId = smtpAccount();
        String subject = "Notice " + id();

        post("/notifications/domains/100/profiles/" + profileId, new JSONObject().put("toAddresses", "admin@example.com")
                .put("subject", subject).put("body", "Mailbox full").put("mailAccountType", "OUTBOUND"));

        assertThat(awaitMail(subject).getHeader("From")[0]).contains("noreply@mailer.example");
        Map<String, Object> row = awaitRow("SELECT * FROM notifications_status WHERE profileid = ?", profileId);
        assertThat(row).containsEntry("status", "SUCCESS").containsEntry("direction", "OUTBOUND");
    }

    /**
     * Three Exchange accounts: one with the password vault ids 11 and 12, one with token 7 and one
     * with token 8, which the test names unknown. Only the password account gets a real upload;
     * the others get an empty upload object.
     */
    @Test
    void exchangeAccountsSendWithPasswordOrTokenAndReportARefusedLogin(CapturedOutput output) throws Exception {
        JSONObject report = upload("uploads/" + id() + "/x.txt", "exchange-report.txt", "report");
        long withPassword = account(EXCHANGE_URL, 0, 2, 11L, 12L, null);
        long withToken = account(EXCHANGE_URL, 0, 2, null, null, 7L);
        long withUnknownToken = account(EXCHANGE_URL, 0, 2, null, null, 8L);
        String subject = "Exchange " + id();

        for (long profileId : new long[] {withPassword, withToken, withUnknownToken}) {
            post("/domains/100/interactions/" + id(), new JSONObject().put("messageType", "REPLY")
                    .put("profileId", profileId).put("toAddresses", "customer@example.com")
                    .put("subject", subject + profileId)
                    .put("fileUploads", new JSONArray().put(profileId == withPassword ? report : new JSONObject())));
        }

        awaitLog(output, "subject [" + subject + withPassword + "] attachments [exchange-report.txt]");
        awaitLog(output, "subject [" + subject + withToken + "]");
        // The refused login is reported as a log line that names the profile, domain, account
        // direction, account user name and AUTHENTICATION as the error type.
        awaitLog(output, "profileId=" + withUnknownToken + ", domainId=100, mailAccountType=OUTBOUND,"
                + " mailAccountUserName=replies@company.example, emailErrorType=AUTHENTICATION");
    }

    /**
     * Lays out a stored email as the store holds it: email.json listing a TEXT content type and an
     * AVAILABLE attachment a1, with content/TEXT and attachments/a1 beside it. The requests carry
     * only its emailId, no body or uploads.
     */
    @Test
    void cloudEmailTakesBodyAndAttachmentsFromTheCloudOverSmtpAndExchange(CapturedOutput output) throws Exception {
        String emailId = id();
        // Folder 100 matches the domain in the post paths, so the service finds the email under
        // its domain.
        Path stored = Path.of(emailStore, "100", emailId);
        Files.createDirectories(stored.resolve("content"));
        Files.createDirectories(stored.resolve("attachments"));
        Files.writeString(stored.resolve("email.json"), new JSONObject().put("id", emailId)
                .put("contentTypes", new JSONArray().put("TEXT")).put("attachments", new JSONArray().put(new JSONObject()
                        .put("id", "a1").put("fileName", "quote.txt").put("status", "AVAILABLE"))).toString());
        Files.writeString(stored.resolve("content/TEXT"), "<p>Body from the cloud</p>");
        Files.writeString(stored.resolve("attachments/a1"), "quote-text");
        String subject = "Cloud " + id();
        long exchange = account(EXCHANGE_URL, 0, 2, 11L, 12L, null);

        // The same stored email is sent through GreenMail and through an Exchange account; only
        // the first lands in GreenMail, and the log line covers both since it does not name the
        // account.
        for (long profileId : new long[] {smtpAccount(), exchange}) {
            post("/domains/100/interactions/" + id(), new JSONObject().put("messageType", "REPLY")
                    .put("profileId", profileId).put("emailId", emailId).put("toAddresses", "customer@example.com")
                    .put("subject", subject));
        }

        MimeMessage mail = awaitMail(subject);
        assertThat(GreenMailUtil.getBody(mail)).contains("Body from the cloud");
        assertThat(GreenMailUtil.getBody(part(mail, "quote.txt"))).isEqualTo("quote-text");
        awaitLog(output, "subject [" + subject + "] attachments [quote.txt]");

        // an attachment that can't be downloaded fails the send instead of being left out
        Files.delete(stored.resolve("attachments/a1"));
        String unsent = "Undownloadable " + id();
        post("/domains/100/interactions/" + id(), new JSONObject().put("messageType", "REPLY").put("profileId", exchange)
                .put("emailId", emailId).put("toAddresses", "customer@example.com").put("subject", unsent));
        assertThat(awaitDispatch(unsent).getJSONObject("header").getString("status")).isEqualTo("FAILED");
    }

    /**
     * The closed-port account makes the auto-reply fail, which must show as a FAILED dispatch and
     * status row, a log line with emailErrorType GENERAL, and the failure counter tagged with the
     * profile and ConnectionFailure.
     */
    @Test
    void failedConnectionEndsInErrorWithMetricDispatchAndNotification(CapturedOutput output) throws Exception {
        long profileId = unreachableAccount();
        String interactionId = interaction(profileId, "customer@example.com", "", "", "Unreachable");

        post("/domains/100/interactions/" + interactionId, new JSONObject().put("messageType", "AUTOREPLY").put("body", "x"));

        assertThat(awaitDispatch(interactionId).getJSONObject("header").getString("status")).isEqualTo("FAILED");
        assertThat(jdbc.queryForObject("SELECT status FROM outboundemail_status WHERE socialItemId = ?", String.class,
                interactionId)).isEqualTo("FAILED");
        awaitLog(output, "profileId=" + profileId + ", domainId=100, mailAccountType=OUTBOUND,"
                + " mailAccountUserName=replies@company.example, emailErrorType=GENERAL");
        assertThat(rest.getForObject("/actuator/metrics/campaign.outboundemail.sendemailfailure?tag=campaign:" + profileId
                + "&tag=fail:ConnectionFailure", String.class)).contains("\"value\":3.0");
    }

    @Test
    @Order(Integer.MAX_VALUE) // unregistering removes the meters that the other jobs' tests read
    void statusCountsSentEmailsAndUnregisterRemovesTheMeters() throws Exception {
        long profileId = smtpAccount();
        String subject = "Counted " + id();
        long sentBefore = sentCount();

        post("/domains/100/interactions/" + id(), new JSONObject().put("messageType", "REPLY").put("profileId", profileId)
                .put("toAddresses", "customer@example.com").put("subject", subject).put("body", "counted"));
        awaitMail(subject);

        // Waits until the count exceeds the earlier reading and then expects exactly one more, for
        // example 7 before and 8 after.
        assertThat(await(() -> Optional.of(sentCount()).filter(n -> n > sentBefore))).isEqualTo(sentBefore + 1);
        // Unregistering the campaign meters resets the sent count to zero, and the next send
        // counts from 1 again.
        rest.put("/outbound-email/unregister/campaign", null);
        assertThat(sentCount()).isZero();
        post("/domains/100/interactions/" + id(), new JSONObject().put("messageType", "REPLY").put("profileId", profileId)
                .put("toAddresses", "customer@example.com").put("subject", "Counted again").put("body", "counted"));
        assertThat(await(() -> Optional.of(sentCount()).filter(n -> n > 0))).isEqualTo(1);
        // The queue meter survives the campaign unregister; only the full unregister removes it,
        // which the metrics endpoint shows as 404.
        assertThat(rest.getForEntity("/actuator/metrics/queue.outboundemail.active", String.class).getStatusCodeValue())
                .isEqualTo(200);
        rest.put("/outbound-email/unregister", null);
        assertThat(rest.getForEntity("/actuator/metrics/queue.outboundemail.active", String.class).getStatusCodeValue())
                .isEqualTo(404);
    }

    /**
     * Polls everything printed so far, so a line logged before the call is found at once.
     */
    private static void awaitLog(CapturedOutput output, String text) throws InterruptedException {
        await(() -> Optional.of(output.getAll()).filter(o -> o.contains(text)));
    }

    /**
     * Reads the number between the first <b> and </b> in the status page; for "Sent: <b>12</b>"
     * the substring starts 3 characters past "<b>" and yields 12.
     */
    private long sentCount() {
        String status = rest.getForObject("/outbound-email/status", String.class);
        return Long.parseLong(status.substring(status.indexOf("<b>") + 3, status.indexOf("</b>")));
    }

    /**
     * Looks in the email store's folder 101 for the email whose email.json mentions the
     * interaction, and returns it only once content/TEXT exists so that await keeps polling while
     * the save is under way. Any read or listing error, such as the folder not existing yet,
     * counts as not found.
     */
    private Optional<Path> cloudEmailOf(String interactionId) {
        try (Stream<Path> emails = Files.list(Path.of(emailStore, "101"))) {
            List<Path> found = emails.filter(e -> {
                try {
                    return Files.readString(e.resolve("email.json")).contains(interactionId);
                } catch (Exception ex) {
                    return false;
                }
            }).toList();
            return found.stream().findFirst().filter(e -> Files.exists(e.resolve("content/TEXT")));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Searches only the top-level parts of the mail by file name and fails the test when none
     * matches; a mail that is not multipart fails the cast.
     */
    private static BodyPart part(MimeMessage mail, String fileName) throws Exception {
        Multipart multipart = (Multipart) mail.getContent();
        for (int i = 0; i < multipart.getCount(); i++) {
            if (fileName.equals(multipart.getBodyPart(i).getFileName())) {
                return multipart.getBodyPart(i);
            }
        }
        throw new AssertionError("no part " + fileName);
    }
}
