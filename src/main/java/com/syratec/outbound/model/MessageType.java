package com.syratec.outbound.model;

/**
 * Declaration order fixes each constant's ordinal, so reordering changes any stored ordinals.
 */
public enum MessageType {
	NEW, REPLY, NOTIFICATION;
}
