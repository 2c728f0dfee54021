package com.syratec.services.email.api.models;

/**
 * Stand-in model of the cloud email service: where to download from.
 */
public class AttachmentUris {

    private final String uri;

    public AttachmentUris(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
