/*
 * Sends one plain-text email over SMTP for an OutboundEmailRequest and reports the outcome as an
 * ErrorCodes value. sendNotification calls createMessage, which opens a mail session from
 * StartupProperties settings, sets sender, subject, body and TO recipients, and then hands the
 * message to Transport.send. Building the session also fills the startupProperties field, so the
 * session must exist before the sender address is read. Any exception is logged and mapped to
 * GENERAL_ERROR.
 */
package com.syratec.outboundemail.email;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.outboundemail.StartupProperties;
import com.syratec.outboundemail.model.ErrorCodes;
import com.syratec.outboundemail.util.Utilities;
import com.syratec.text.common.OutboundEmailRequest;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailNotificationSender {
	/**
	 * Ten seconds in milliseconds (10 * 1000), used for both the read and the connect timeout.
	 */
	private static final int SMTP_TIMEOUT = 10 * 1000;

	private OutboundEmailRequest emailItem = null;

	private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationSender.class);

	private StartupProperties startupProperties;
	
	public EmailNotificationSender(OutboundEmailRequest emailItem) {
		this.emailItem = emailItem;
	}

	/**
	 * Looks up StartupProperties here and stores it in the field that createMessage reads
	 * afterwards; the SMTP connection is set up without authentication and with debug output on.
	 */
	private Properties getOutboundProperties() {
		startupProperties = SccAppContextUtil.getService(StartupProperties.class);
		Properties props = new Properties();
		props.put("mail.smtp.user", startupProperties.getSmtpUser());
		props.put("mail.smtp.host", startupProperties.getSmtphost());
		props.put("mail.smtp.port", startupProperties.getSmtpport());
		props.put("mail.smtp.debug", "true");
		props.put("mail.smtp.auth", "false");
		props.put("mail.smtp.sendpartial", "false");
		props.put("mail.smtp.timeout", SMTP_TIMEOUT);
		props.put("mail.smtp.connectiontimeout", SMTP_TIMEOUT);
		props.put("mail.smtp.ssl.checkserveridentity", true);
		return props;
	}

	private Session getEmailSession() {
		return Session.getInstance(getOutboundProperties(), null);
	}

	private Message createMessage() {
		Message message = null;
		try {
			// The session is built first because getEmailSession assigns startupProperties, which
			// the sender address on the next line depends on.
			message = new MimeMessage(getEmailSession());
			message.setFrom(new InternetAddress(startupProperties.getSmtpUser(), startupProperties.getSmtpUserName()));
			message.setSubject(emailItem.getSubject());
			// Create the message body part

			message.setText(emailItem.getBody());
			// Recipients are added only when the address string is longer than three characters;
			// shorter or null strings leave the message without a TO recipient.
			if ((emailItem.getToAddresses() != null) && (emailItem.getToAddresses().length() > 3)) {
				String[] lvAddressArray = Utilities.parseAddress(emailItem.getToAddresses());
				if (lvAddressArray.length > 0) {
					addRecipient(message, Message.RecipientType.TO, lvAddressArray);
				}
			}

			return message;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return null;
		}

	}

	private void addRecipient(Message message, Message.RecipientType type, String[] addressArray) throws MessagingException {
		LOGGER.info("Email recipient size {}", addressArray.length);
		for (String addr : addressArray) {
			// Null or blank entries from parseAddress are skipped, so empty slots in the list add
			// no recipient.
			if ((addr != null) && !(addr.trim().length() == 0)) {
				message.addRecipient(type, new InternetAddress(addr));
			}
		}

	}

	/**
	 * Returns GENERAL_SUCCESS only when Transport.send completes without throwing; both catch
	 * branches log and return GENERAL_ERROR.
	 */
	public ErrorCodes sendNotification() {
		Message message = createMessage();
		try {
			Transport.send(message);
		} catch (MessagingException ex) {
			LOGGER.error(ex.getMessage(), ex);
			return ErrorCodes.GENERAL_ERROR;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return ErrorCodes.GENERAL_ERROR;
		}
		return ErrorCodes.GENERAL_SUCCESS;
	}
}
