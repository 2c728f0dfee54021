package com.syratec.services.email.api.models;

/**
 * Stand-in model of the cloud email service: an attachment with its file name, upload status and
 * inline flag.
 */
public class Attachment extends AttachmentInfo {

    private String fileName;
    private String status;
    private boolean inline;

    public String getFileName() {
        return fileName;
    }

    public String getStatus() {
        return status;
    }

    public boolean isInline() {
        return inline;
    }
}
