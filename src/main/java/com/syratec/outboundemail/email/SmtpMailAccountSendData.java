/*
 * Builds the SMTP variant of the account settings from a database row, reading the host, the port
 * and vault-held credentials. It adds a host check to validation and creates a new SmtpSender for
 * each send.
 */
package com.syratec.outboundemail.email;

import com.syratec.foundation.vault.CustomerVaultManager;
import com.syratec.outboundemail.exception.MessagingException;

import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;

class SmtpMailAccountSendData extends MailAccountSendData {
	private int smtpPort;

	public SmtpMailAccountSendData(long tenantId, long profileId, ResultSet rs) {
		super(tenantId, profileId, rs);
		try {
			this.smtpPort = rs.getInt("smtpPort");
			// Assigned directly rather than through setSmtpHost, so surrounding whitespace is
			// kept.
			this.smtpHost = rs.getString("smtpHost");
			Long smtpusernameVaultId = rs.getLong("smtpusernameVaultId");
			Long smtppasswordVaultId = rs.getLong("smtppasswordVaultId");
			// A vault id of 0 leaves the credential null. Any failure here, including a vault
			// lookup, is logged and leaves the remaining values unset.
			if (smtpusernameVaultId > 0L) {
				smtpUsername = CustomerVaultManager.getSecret(tenantId, smtpusernameVaultId);
			}
			if(smtppasswordVaultId > 0L) {
				smtpPassword = CustomerVaultManager.getSecret(tenantId, smtppasswordVaultId);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	@Override
	public String getSmtpHost() {
		return this.smtpHost;
	}

	@Override
	public int getSmtpPort() {
		return this.smtpPort;
	}

	@Override
	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	@Override
	public boolean validate() {
		// Also requires a non-empty host, on top of the base rule.
		return super.validate() && !StringUtils.isEmpty(this.getSmtpHost());
	}

	@Override
	public boolean send(EmailInfo emailInfo) throws MessagingException {
		return new SmtpSender(emailInfo, this).send();
	}

	@Override
	public String toString() {
		// The username and password are not included in the text.
		return String.format(
				"SmtpSendData [id=%s, replyEmailAddress=%s, type=%d smtpHost=%s, smtpPort=%d smtpTimeout=%d smtpConnectionTimeout=%d]",
				id, replyEmailAddress, type, this.getSmtpHost(), smtpPort, this.getTimeout(), connectionTimeout);
	}

	@Override
	public boolean isAnonymous() {
		// Anonymous only when both the username and the password are null or empty and no OAuth 2
		// token id is set.
		return areCredentialsBlank() && !super.isOAuth2Authentication();
	}

	private boolean areCredentialsBlank() {
		return (this.smtpUsername == null || this.smtpUsername.isEmpty())
				&& (this.smtpPassword == null || this.smtpPassword.isEmpty());
	}
}
