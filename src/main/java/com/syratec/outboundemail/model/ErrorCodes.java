/*
 * Result codes; InteractionReply.interactionReply returns only GENERAL_SUCCESS or GENERAL_ERROR.
 */
package com.syratec.outboundemail.model;

public enum ErrorCodes {
    GENERAL_SUCCESS,
    GENERAL_ERROR,
    EMAIL_REQUEUE,
    CONN_FAILED,
    AUTHENTICATION_FAILED,
    COULD_NOT_CONNECT_TIMEOUT,
    OAUTH2_TOKEN_REVOKED;
}
