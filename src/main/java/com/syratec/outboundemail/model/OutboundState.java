/*
 * Three outbound states, PENDING, SUCCESS and FAILED, with no attached data.
 */
package com.syratec.outboundemail.model;

public enum OutboundState {
    PENDING,
    SUCCESS,
    FAILED
}
