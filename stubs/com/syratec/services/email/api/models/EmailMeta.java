package com.syratec.services.email.api.models;

import java.util.List;
import java.util.Map;

/**
 * Stand-in model of the cloud email service: an email's headers.
 */
public class EmailMeta {

    private Map<String, List<String>> headers;

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }
}
