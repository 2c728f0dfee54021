/*
 * Wraps the outbound email API client for creating, filling, completing and reading emails and
 * attachments. Every method catches IOException, logs it and returns null or false instead, so
 * callers must check the result rather than expect an exception. The id returned by
 * createOutboundEmail is the emailId the other calls take, together with the domainId. Attachment
 * files and body content are fetched in two steps: a private method first resolves a download URI,
 * then a second private method downloads from it.
 */
package com.syratec.outboundemail.email.svc;

import com.syratec.outboundemail.email.EmailInfo;
import com.syratec.service.clients.OutboundEmailApiClient;
import com.syratec.services.email.api.models.Attachment;
import com.syratec.services.email.api.models.AttachmentUris;
import com.syratec.services.email.api.models.ContentUris;
import com.syratec.services.email.api.models.CreateOutboundEmailRequest;
import com.syratec.services.email.api.models.Email;
import com.syratec.services.email.api.models.FullEmail;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Email service communication handler, without job dependency
 */
@Component
public class GenericOutboundEmailClientHandler {

    @Autowired
    private OutboundEmailApiClient client;

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericOutboundEmailClientHandler.class);

    /**
     * The request is mapped before the try block, so failures while mapping are not caught here
     * and reach the caller. Returns the new email id, or null when the client returns no email or
     * throws IOException.
     */
    public String createOutboundEmail(EmailInfo emailInfo, String domainId)
    {
        CreateOutboundEmailRequest request = CreateOutboundEmailRequestMapper.getCreateOutboundEmailRequest(emailInfo);
        try {
            Email email = client.createOutboundEmail(request, domainId);
            if (email == null)
                return null;
            else
                return email.getId();
        } catch (IOException e) {
            LOGGER.error("Failed to create email", e);
        }
        return null;
    }



    /**
     * Returns the client's own result, or false when the call throws IOException.
     */
    public boolean createOutboundEmailContent(String body, String domainId, String emailId,
                                              String contentType) {
        try {
            return client.createOutboundEmailContent(body, domainId, emailId, contentType);
        } catch (IOException e) {
            LOGGER.error("Failed to complete email for email-svc email id [{}]", emailId, e);
        }
        return false;
    }

    /**
     * Returns the client's result, or false when the call throws IOException.
     */
    public boolean complete(String domainId, String emailId) {
        try {
           return client.completeOutboundEmail(domainId, emailId);
        } catch (IOException e) {
            LOGGER.error("Failed to complete email for email-svc email id [{}]", emailId, e);
        }
        return false;
    }

    /**
     * Returns null when no URI can be resolved or the URI is null; otherwise it returns whatever
     * the download step gives, which is null on IOException.
     */
    public File downloadAttachmentFromCloud(String domainId, String emailId, String attachmentId,
                                            String fileName) {
        File attachment = null;
        AttachmentUris downloadUri = getAttachmentDownloadUri(domainId, emailId, attachmentId);
        if ((downloadUri != null) && (downloadUri.getUri() != null))
        {
            attachment = downloadAttachment(downloadUri.getUri(), fileName);
            LOGGER.debug("Successfully retrieved attachment id[{}], fullPath[{}]", attachmentId, fileName);
        }
        return attachment;
    }

    /**
     * Returns null on IOException, which downloadAttachmentFromCloud treats the same as having no
     * URI.
     */
    private AttachmentUris getAttachmentDownloadUri(String domainId, String emailId, String attachmentId) {
        try {
            return client.retrieveOutboundEmailAttachmentUris(domainId, emailId, attachmentId);
        } catch (IOException e) {
            LOGGER.error("Failed to get attachment Uri for emailId[{}] attachmentId [{}]", emailId, attachmentId, e);
        }
        return null;
    }

    /**
     * Returns null on IOException.
     */
    private File downloadAttachment(String downloadUri, String fileName) {
        try {
            return client.downloadOutboundEmailAttachment(downloadUri, fileName);
        } catch (IOException e) {
            LOGGER.error("Failed to download email attachment [{}]", fileName, e);
        }
        return null;
    }


    /**
     * Returns only the attachment's metadata from the client, or null on IOException; it does not
     * download the file.
     */
    public Attachment getAttachmentInfo(String domainId, String emailId, String attachmentId){
        try {
            return client.retrieveOutboundEmailAttachment(domainId, emailId, attachmentId);
        } catch (IOException e) {
            LOGGER.error("Failed to get attachment for emailId[{}] attachmentId [{}]", emailId, attachmentId, e);
        }
        return null;
    }

    /**
     * Resolves the URI for one content type of the email; returns null on IOException.
     */
    private ContentUris getEmailDownloadUri(String domainId, String emailId, String contentType) {
        try {
            return client.retrieveOutboundEmailContentUris(domainId, emailId, contentType);
        } catch (IOException e) {
            LOGGER.error("Failed to get attachment Uri for emailId[{}] contentType [{}]", emailId, contentType, e);
        }
        return null;
    }

    /**
     * The includeMeta flag is passed to the client unchanged; the method returns null on
     * IOException.
     */
    public FullEmail retrieveEmail(String domainId, String emailId, boolean includeMeta)
    {
        try {
            return client.retrieveFullEmail(domainId, emailId, includeMeta);
        } catch (IOException e) {
            LOGGER.error("Failed to retrieve email for emailId[{}]", emailId, e);
        }
        return null;
    }

    /**
     * Returns null on IOException.
     */
    private String downloadEmailContent(String uri){
        try {
            return client.downloadEmailContent(uri);
        } catch (IOException e) {
            LOGGER.error("Failed to retrieve email content", e);
        }
        return null;
    }

    /**
     * Returns null when the URI lookup fails, or the downloaded content otherwise.
     */
    public String getEmailContent(String domainId, String emailId,
                                  String contentType)
    {
        String content = null;
        ContentUris uri = getEmailDownloadUri(domainId, emailId, contentType);
        if (uri == null)
            return null;
        else
        {
            // A null or empty URI is only logged here, and the download is still attempted with
            // that value.
            if ((uri.getUri() == null) || uri.getUri().isEmpty())
            {
                LOGGER.error("Download uri empty for emailId{}", emailId);
            }
            content = downloadEmailContent(uri.getUri());
        }
        return content;
    }

}
