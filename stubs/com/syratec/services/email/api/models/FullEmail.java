package com.syratec.services.email.api.models;

/**
 * Stand-in model of the cloud email service: an email with its meta, when asked for.
 */
public class FullEmail extends Email {

    private EmailMeta meta;

    public EmailMeta getMeta() {
        return meta;
    }
}
