/*
 * Holds fields for a new outbound email; only campaignId returns this, and none has a getter.
 */
package com.syratec.services.email.api.models;

import java.util.List;

/**
 * Stand-in model of the cloud email service: a new outbound email.
 */
public class CreateOutboundEmailRequest {

    private String campaignId;
    private String subject;
    private List<Contact> to;
    private List<Contact> cc;
    private String campaignEmail;
    private EmailMeta meta;
    private List<Rel> rels;

    public CreateOutboundEmailRequest campaignId(String campaignId) {
        this.campaignId = campaignId;
        return this;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTo(List<Contact> to) {
        this.to = to;
    }

    public void setCc(List<Contact> cc) {
        this.cc = cc;
    }

    public void setCampaignEmail(String campaignEmail) {
        this.campaignEmail = campaignEmail;
    }

    public void setMeta(EmailMeta meta) {
        this.meta = meta;
    }

    public void setRels(List<Rel> rels) {
        this.rels = rels;
    }
}
