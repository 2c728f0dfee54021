package com.syratec.services.clients.model;

/**
 * Stand-in model of the cloud email service: what an email relates to.
 */
public enum RelationType {
    INTERACTION
}
