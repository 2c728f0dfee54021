/*
 * Five message kinds, NEW, REPLY, NOTIFICATION, AUTOREPLY and TRANSCRIPT, with no fields or
 * methods.
 */
package com.syratec.text.common;

public enum OEMessageType {
	NEW, REPLY, NOTIFICATION, AUTOREPLY, TRANSCRIPT;
}
