package com.syratec.services.email.api.models;

/**
 * Stand-in model of the cloud email service: a recipient.
 */
public class Contact {
}
