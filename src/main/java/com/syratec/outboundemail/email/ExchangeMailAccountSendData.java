/*
 * Mail account data for Exchange profiles, built from a database row with credentials fetched from
 * the customer vault. The constructor reads the host and vault ids on top of the base fields, and
 * send passes the email to a new IDSEmailSender. The module's MessagingException reaches the
 * caller; other exceptions are logged and become false.
 */
package com.syratec.outboundemail.email;

import com.syratec.foundation.vault.CustomerVaultManager;
import com.syratec.outboundemail.exception.MessagingException;

import java.sql.ResultSet;

class ExchangeMailAccountSendData extends MailAccountSendData {

	public ExchangeMailAccountSendData(long tenantId, long profileId, ResultSet rs) {
		super(tenantId, profileId, rs);
		try {
			this.smtpHost = rs.getString("smtpHost");
			// JDBC getLong returns 0 for SQL NULL, so missing vault ids fail the checks below and
			// no secret is fetched.
			Long smtpusernameVaultId = rs.getLong("smtpusernameVaultId");
			Long smtppasswordVaultId = rs.getLong("smtppasswordVaultId");
			if (smtpusernameVaultId > 0) {
				this.smtpUsername = CustomerVaultManager.getSecret(tenantId, smtpusernameVaultId);
			}
			if (smtppasswordVaultId > 0) {
				this.smtpPassword = CustomerVaultManager.getSecret(tenantId, smtppasswordVaultId);
			}
			 
		} catch (Exception e) {
			// Any failure while reading the row or the vault is logged, and the object is still
			// built with whatever fields were set before the error.
			LOGGER.error(e.getMessage(), e);
		}
		
	}

	@Override
	public boolean send(EmailInfo emailInfo) throws MessagingException {
		try {
			return new IDSEmailSender(emailInfo, this).send();
		} catch (MessagingException e) {
			// The send failure keeps its error code for the caller, as SmtpSender's does.
			throw e;
		} catch (Exception e) {
			LOGGER.error("Exception in creating new ExchangeService", e);
			return false;
		}
	}

	@Override
	public String toString() {
		return String.format(
				"ExchangeSendData [profileId=%d, id=%s, replyEmailAddress=%s, msExchangeUrl=%s timeout=%d]", profileId,
				id, replyEmailAddress, getSmtpHost(), getTimeout());
	}

	@Override
	public boolean isAnonymous() {
		// Exchange accounts report as not anonymous even when no credentials were found in the
		// vault.
		return false;
	}
}
