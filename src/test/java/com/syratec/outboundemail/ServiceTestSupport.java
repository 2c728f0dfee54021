/*
 * Starts the whole application on a random port under the test profile and gives subclasses
 * helpers that seed profiles, mail accounts, interactions, reply headers and uploads, post JSON to
 * the email endpoints, and poll for results. Every wait goes through await, which keeps calling a
 * probe until it returns a value or fails with an AssertionError. The GreenMail SMTP server is
 * static and started in a class initializer, so it runs before the application context and is
 * shared by all subclasses and their tests.
 */
package com.syratec.outboundemail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * The running application against the machine's MariaDB and RabbitMQ, with GreenMail as the SMTP
 * server of the mail accounts and of the notifications. Each test makes its own profile, so rows
 * of earlier runs do not matter.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class ServiceTestSupport {

    protected static final long TENANT = 1L;
    protected static final long DOMAIN = 100L;
    protected static final String ATTACHMENTS_URL = "/strsvcs/rs/svc/attachments/interactions/email/";
    /**
     * GreenMail's test setup for SMTP; smtpAccount points accounts at the same port.
     */
    protected static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP);

    static {
        MAIL.start();
    }

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected RabbitTemplate rabbit;
    @Value("${scc.rmq.queue}")
    protected String queue;
    @Value("${app.naslocation}")
    protected String nas;
    @Value("${scc.email-store.path}")
    protected String emailStore;

    /**
     * A random UUID without dashes, 32 hex characters, used for ids, subjects and folder names so
     * no two tests or runs collide.
     */
    protected static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A profile with one mail account. smtpOutbound 2 makes it an Exchange account; vault ids 11
     * and 12 hold the test credentials.
     */
    protected long account(String smtpHost, int smtpPort, int smtpOutbound, Long userVaultId, Long passwordVaultId,
            Long tokenId) {
        // Random ids from one million upwards make a clash with rows of earlier runs unlikely.
        long profileId = ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE);
        jdbc.update("INSERT INTO profiles (id, tenantId) VALUES (?, ?)", profileId, TENANT);
        // Every account gets the same reply and outbound addresses, which the error log lines show
        // as the mail account user name, and 5000 for both timeouts.
        jdbc.update("INSERT INTO mailaccounts (id, tenantId, profileId, accountType, smtpHost, smtpPort,"
                + " smtpusernameVaultId, smtppasswordVaultId, replyEmailAddress, timeout, connectiontimeout,"
                + " smtpOutbound, emailAddressOutbound, outgoingTokenId) VALUES (?, ?, ?, 1, ?, ?, ?, ?, ?, 5000, 5000, ?, ?, ?)",
                id(), TENANT, profileId, smtpHost, smtpPort, userVaultId, passwordVaultId, "support@company.example",
                smtpOutbound, "replies@company.example", tokenId);
        return profileId;
    }

    protected long smtpAccount() {
        // GreenMail's SMTP port with no credentials and smtpOutbound 0, so sends reach the test
        // server.
        return account("127.0.0.1", ServerSetupTest.SMTP.getPort(), 0, null, null, null);
    }

    /**
     * An SMTP account whose server port is closed.
     */
    protected long unreachableAccount() throws IOException {
        // Binding port 0 takes a free port; the socket closes when the method returns, leaving the
        // account pointed at a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return account("127.0.0.1", socket.getLocalPort(), 0, null, null, null);
        }
    }

    protected String interaction(long profileId, String to, String cc, String bcc, String title) {
        String interactionId = id();
        // The url, pictureURL and videoURL columns carry the to, cc and bcc addresses and title
        // the subject; the auto-reply test reads To, Cc and "Re: " plus title back from them.
        jdbc.update("INSERT INTO socialitems (id, tenantId, profileId, socialItemId, url, title, pictureURL, videoURL)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", interactionId, TENANT, profileId, id(), to, title, cc, bcc);
        return interactionId;
    }

    /**
     * The interaction's stored reply data, holding the headers of the email it answers.
     */
    protected void replyHeaders(String interactionId, JSONObject headers) {
        // Copies tenant, social item id and profile from the interaction row, so nothing is
        // inserted if that row is missing. The headers go in as a JSON string under the key
        // __OmniEmailHeaders__ inside a one-entry key and value array.
        jdbc.update("INSERT INTO socialitemsdata (id, tenantId, socialitemid, profileid, replydata)"
                + " SELECT ?, tenantId, socialItemId, profileId, ? FROM socialitems WHERE id = ?", id(),
                new JSONArray().put(new JSONObject().put("key", "__OmniEmailHeaders__").put("value", headers.toString()))
                        .toString(), interactionId);
    }

    protected ResponseEntity<String> post(String path, JSONObject body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Every path is relative to the v1 email base path; the response is returned rather than
        // checked, so callers can assert on a 5xx status.
        return rest.postForEntity("/outbound-email/v1/email" + path, new HttpEntity<>(body.toString(), headers),
                String.class);
    }

    protected Path attachments() {
        // The tenant's attachment root, nas/tenants/1/emailAttachments, under which uploads and
        // interaction folders live.
        return Paths.get(nas, "tenants", Long.toString(TENANT), "emailAttachments");
    }

    /**
     * A NAS upload recorded in file_uploads, as the agent console leaves it before a send.
     */
    protected JSONObject upload(String diskFileName, String origFileName, String content) throws Exception {
        Path file = attachments().resolve(diskFileName);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        String uploadId = id();
        // file_size is the string's length in chars, which equals its byte count for the ASCII
        // contents the tests use.
        jdbc.update("INSERT INTO file_uploads (upload_id, tenant_id, orig_file_name, disk_file_name, file_size,"
                + " upload_millisec) VALUES (?, ?, ?, ?, ?, 0)", uploadId, TENANT, origFileName, diskFileName,
                content.length());
        // Shaped like one entry of a request's fileUploads array, so tests can put it there as it
        // is.
        return new JSONObject().put("uploadId", uploadId).put("diskFileName", diskFileName)
                .put("origFileName", origFileName).put("fileSize", content.length());
    }

    /**
     * Tries up to 150 times with 100 ms sleeps, about 15 seconds plus the probes' own time.
     */
    protected static <T> T await(Supplier<Optional<T>> probe) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Optional<T> value = probe.get();
            if (value.isPresent()) {
                return value.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    protected static MimeMessage awaitMail(String subject) throws InterruptedException {
        // Searches every mail GreenMail has received since it started, matching the whole subject
        // exactly; a subject that cannot be read counts as no match.
        return await(() -> Arrays.stream(MAIL.getReceivedMessages()).filter(m -> {
            try {
                return subject.equals(m.getSubject());
            } catch (jakarta.mail.MessagingException e) {
                return false;
            }
        }).findFirst());
    }

    /**
     * The agent-console message that mentions the given id; messages of earlier tests are dropped.
     */
    protected JSONObject awaitDispatch(String id) throws InterruptedException {
        // Each try takes at most one message and waits up to 100 ms for it; a message that lacks
        // the id is consumed and lost, so a later wait for it would time out.
        return await(() -> {
            Message message = rabbit.receive(queue, 100);
            String json = message == null ? "" : new String(message.getBody(), StandardCharsets.UTF_8);
            return json.contains(id) ? Optional.of(new JSONObject(json)) : Optional.empty();
        });
    }

    protected Map<String, Object> awaitRow(String sql, Object... args) throws InterruptedException {
        // Retries until the query returns at least one row, then returns the first.
        return await(() -> jdbc.queryForList(sql, args).stream().findFirst());
    }
}
