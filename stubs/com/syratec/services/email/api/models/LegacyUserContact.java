package com.syratec.services.email.api.models;

/**
 * Stand-in model of the cloud email service: a recipient known as a platform contact.
 */
public class LegacyUserContact extends Contact {

    private String email;
    private String legacyContactId;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLegacyContactId(String legacyContactId) {
        this.legacyContactId = legacyContactId;
    }
}
