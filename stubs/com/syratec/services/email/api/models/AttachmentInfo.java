package com.syratec.services.email.api.models;

/**
 * Stand-in model of the cloud email service: an attachment as an email lists it.
 */
public class AttachmentInfo {

    protected String id;

    public String getId() {
        return id;
    }
}
