package com.syratec.services.email.api.models;

/**
 * Stand-in model of the cloud email service: a link from an email to another item.
 */
public class Rel {

    private String id;
    private String type;

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }
}
