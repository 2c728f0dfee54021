package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Exchange web services client: an email message item.
 */
public class Message {

    /**
     * The stub's Service reads these fields directly. Unlike the library's Message, the stub
     * offers no getters for the sender, subject, body or attachments.
     */
    Mailbox from;
    String subject;
    Body body;
    String references;
    String inReplyTo;
    String changeKey;
    final List<FileAttachment> attachments = new ArrayList<>();
    private final List<Mailbox> toRecipients = new ArrayList<>();
    private final List<Mailbox> ccRecipients = new ArrayList<>();
    private final List<Mailbox> bccRecipients = new ArrayList<>();
    private final List<Mailbox> replyTo = new ArrayList<>();

    public List<Mailbox> getToRecipients() {
        return toRecipients;
    }

    public List<Mailbox> getCcRecipients() {
        return ccRecipients;
    }

    public List<Mailbox> getBccRecipients() {
        return bccRecipients;
    }

    public List<Mailbox> getReplyTo() {
        return replyTo;
    }

    public void setFrom(Mailbox from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public void setReferences(String references) {
        this.references = references;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }
}
