package com.syratec.service.clients;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.services.email.api.models.Attachment;
import com.syratec.services.email.api.models.AttachmentUris;
import com.syratec.services.email.api.models.ContentUris;
import com.syratec.services.email.api.models.CreateOutboundEmailRequest;
import com.syratec.services.email.api.models.Email;
import com.syratec.services.email.api.models.FullEmail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the cloud email service: a file store under scc.email-store.path. An email lives
 * in &lt;domainId&gt;/&lt;emailId&gt;/: email.json holds its fields, "contentTypes", "attachments" (each
 * with id, fileName, status and inline), "meta" and "completed"; content/&lt;contentType&gt; holds
 * its content and attachments/&lt;attachmentId&gt; the bytes of each attachment.
 */
@Component
public class OutboundEmailApiClient {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Path root;

    public OutboundEmailApiClient(@Value("${scc.email-store.path}") String root) {
        this.root = Paths.get(root);
    }

    public Email createOutboundEmail(CreateOutboundEmailRequest request, String domainId) throws IOException {
        ObjectNode email = MAPPER.valueToTree(request);
        email.put("id", IdGenerator.generate()).put("completed", false);
        email.putArray("contentTypes");
        email.putArray("attachments");
        Files.createDirectories(folder(domainId, email.get("id").asText()));
        write(domainId, email);
        return MAPPER.treeToValue(email, Email.class);
    }

    public boolean createOutboundEmailContent(String body, String domainId, String emailId, String contentType)
            throws IOException {
        ObjectNode email = read(domainId, emailId);
        Path content = folder(domainId, emailId).resolve("content");
        Files.createDirectories(content);
        Files.writeString(content.resolve(contentType), body == null ? "" : body);
        email.withArray("contentTypes").add(contentType);
        write(domainId, email);
        return true;
    }

    public boolean completeOutboundEmail(String domainId, String emailId) throws IOException {
        write(domainId, read(domainId, emailId).put("completed", true));
        return true;
    }

    public FullEmail retrieveFullEmail(String domainId, String emailId, boolean includeMeta) throws IOException {
        ObjectNode email = read(domainId, emailId);
        if (!includeMeta) {
            email.remove("meta");
        }
        return MAPPER.treeToValue(email, FullEmail.class);
    }

    public Attachment retrieveOutboundEmailAttachment(String domainId, String emailId, String attachmentId)
            throws IOException {
        for (JsonNode attachment : read(domainId, emailId).path("attachments")) {
            if (attachmentId.equals(attachment.path("id").asText())) {
                return MAPPER.treeToValue(attachment, Attachment.class);
            }
        }
        throw new FileNotFoundException("No attachment " + attachmentId + " in email " + emailId);
    }

    public AttachmentUris retrieveOutboundEmailAttachmentUris(String domainId, String emailId, String attachmentId)
            throws IOException {
        return new AttachmentUris(existing(folder(domainId, emailId).resolve("attachments").resolve(attachmentId)));
    }

    public ContentUris retrieveOutboundEmailContentUris(String domainId, String emailId, String contentType)
            throws IOException {
        return new ContentUris(existing(folder(domainId, emailId).resolve("content").resolve(contentType)));
    }

    /**
     * Copies the attachment to the given path.
     */
    public File downloadOutboundEmailAttachment(String downloadUri, String fileName) throws IOException {
        Path target = Paths.get(fileName);
        Files.copy(Paths.get(URI.create(downloadUri)), target, StandardCopyOption.REPLACE_EXISTING);
        return target.toFile();
    }

    public String downloadEmailContent(String uri) throws IOException {
        return Files.readString(Paths.get(URI.create(uri)));
    }

    private Path folder(String domainId, String emailId) {
        return root.resolve(domainId).resolve(emailId);
    }

    private static String existing(Path path) throws FileNotFoundException {
        if (!Files.isRegularFile(path)) {
            throw new FileNotFoundException(path.toString());
        }
        return path.toUri().toString();
    }

    private ObjectNode read(String domainId, String emailId) throws IOException {
        return (ObjectNode) MAPPER.readTree(folder(domainId, emailId).resolve("email.json").toFile());
    }

    private void write(String domainId, ObjectNode email) throws IOException {
        MAPPER.writeValue(folder(domainId, email.get("id").asText()).resolve("email.json").toFile(), email);
    }
}
