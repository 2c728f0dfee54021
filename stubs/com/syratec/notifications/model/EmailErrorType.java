package com.syratec.notifications.model;

/**
 * Stand-in for the notifications library's kinds of mail account error.
 */
public enum EmailErrorType {
    AUTHENTICATION, TOKEN_REVOKED, GENERAL
}
