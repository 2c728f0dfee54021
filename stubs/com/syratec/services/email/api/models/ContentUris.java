package com.syratec.services.email.api.models;

/**
 * Stand-in model of the cloud email service: where to download from.
 */
public class ContentUris {

    private final String uri;

    public ContentUris(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
