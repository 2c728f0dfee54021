package com.syratec.services.email.api.models;

import java.util.List;

/**
 * Stand-in model of the cloud email service: a stored email, its content types and attachments.
 */
public class Email {

    private String id;
    private List<String> contentTypes;
    private List<AttachmentInfo> attachments;

    public String getId() {
        return id;
    }

    public List<String> getContentTypes() {
        return contentTypes;
    }

    public List<AttachmentInfo> getAttachments() {
        return attachments;
    }
}
