/*
 * Enumerates mail server kinds, with INVALID as a separate value beside SMTP and EXCHANGE.
 */
package com.syratec.outboundemail.email;

public enum EmailServerType {
	SMTP,
	EXCHANGE,
	INVALID	
}
