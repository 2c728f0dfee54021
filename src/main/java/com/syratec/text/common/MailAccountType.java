package com.syratec.text.common;

/**
 * Direction of the mail account a notification is about.
 */
public enum MailAccountType {
	OUTBOUND
}
