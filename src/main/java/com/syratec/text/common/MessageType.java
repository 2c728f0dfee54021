package com.syratec.text.common;

/**
 * Agent-console message types; the id is the constant's name.
 */
public enum MessageType {
	MSG_OES_EMAIL_COMPOSE, MSG_OES_EMAIL_REPLY;

	public String getMsgId() {
		return name();
	}
}
