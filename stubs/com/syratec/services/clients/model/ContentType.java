package com.syratec.services.clients.model;

/**
 * Stand-in model of the cloud email service: kinds of email content.
 */
public enum ContentType {
    TEXT
}
