/*
 * Holds the settings for sending mail from one account, read from a database row. create picks the
 * Exchange or the SMTP subclass from the row's account type and outbound mode, then fills in the
 * timeouts and the token id. Subclasses supply send and isAnonymous, while validate and
 * isOAuth2Authentication combine the shared fields.
 */
package com.syratec.outboundemail.email;

import com.syratec.outboundemail.exception.MessagingException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to encapsulate the settings necessary to send email from a mail account.
 */
public abstract class MailAccountSendData {
	protected long tenantId;
	protected long profileId;
	protected long domainId;
	protected String id;
	protected String smtpUsername;
	protected String smtpPassword;
	protected String smtpHost;
	/**
	 * Read and written only through this class's own getter and setter. Subclasses that override
	 * them keep a port of their own.
	 */
	private int smtpPort;
	protected long tokenId;

	protected String replyEmailAddress;
	protected int type;
	protected long timeout;
	protected long connectionTimeout;
	protected String emailAddressOutbound;

	protected static final Logger LOGGER = LoggerFactory.getLogger(MailAccountSendData.class);

	/**
	 * Reads the columns every account type shares. An SQLException is logged and not thrown, so
	 * the fields after the failing column stay null or 0.
	 */
	protected MailAccountSendData(long tenantId, long profileId, ResultSet rs) {
		this.tenantId = tenantId;
		this.profileId = profileId;

		try {
			this.id = rs.getString("id");
			this.type = rs.getInt("accountType");
			this.replyEmailAddress = rs.getString("replyEmailAddress");
			this.emailAddressOutbound = rs.getString("emailAddressOutbound");
		} catch (SQLException e) {
			LOGGER.error("Exception", e);
		}
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	/**
	 * For example, " mail.host " is stored as "mail.host", and null stays null.
	 */
	public void setSmtpHost(String smtpHost) {
		// remove leading and trailing whitespace
		this.smtpHost = StringUtils.strip(smtpHost);
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	/**
	 * Returns null when reading the two type columns fails. A failure after the object is built
	 * returns it with the remaining fields still 0.
	 */
	public static MailAccountSendData create(Long tenantId, long profileId, ResultSet rs) {

		MailAccountSendData mailAcct = null;

		try {
			int accountType = rs.getInt("accountType");
			int smtpOutbound = rs.getInt("smtpOutbound");

			// A tenant id of 0 means the caller gave none, so the value comes from the row.
			if (tenantId == 0L) {// no tenantId given, read it from the row
				tenantId = rs.getLong("tenantId");
			}

			// Exchange is chosen for smtpOutbound 2 with any account type, or for accountType 8
			// with smtpOutbound 0. accountType 8 with smtpOutbound 1 gives SMTP.
			if ((accountType == 8 && smtpOutbound == 0) || smtpOutbound == 2) {
				mailAcct = new ExchangeMailAccountSendData(tenantId, profileId, rs);
			} else {
				mailAcct = new SmtpMailAccountSendData(tenantId, profileId, rs);
			}
			// These are set after the subclass constructor has run, on whichever type was chosen.
			mailAcct.setTimeout(rs.getLong("timeout"));
			mailAcct.setConnectionTimeout(rs.getLong("connectiontimeout"));
			mailAcct.setTokenId(rs.getLong("outgoingTokenId"));
		} catch (SQLException e) {
			LOGGER.error("Error while processing mail account for profile [{}]", profileId, e);
		}

		LOGGER.debug("created MailAccountSendData for tenantId {}", tenantId);

		return mailAcct;

	}

	public String getSmtpUsername() {
		return smtpUsername;
	}

	public void setSmtpUsername(String smtpUsername) {
		this.smtpUsername = smtpUsername;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	/**
	 * Passes when the account is anonymous, uses OAuth 2, or has a non-empty username. The
	 * password is not checked.
	 */
	public boolean validate() {
		return isAnonymous()|| isOAuth2Authentication() || !StringUtils.isEmpty(smtpUsername);
	}

	public abstract boolean send(EmailInfo emailInfo) throws MessagingException;

	public abstract boolean isAnonymous();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getAccountType() {
		return type;
	}

	public String getReplyEmailAddress() {
		return replyEmailAddress;
	}

	public void setReplyEmailAddress(String replyEmailAddress) {
		this.replyEmailAddress = replyEmailAddress;
	}

	public long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}

	public long getDomainId() {
		return domainId;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public String getEmailAddressOutbound() {
		return emailAddressOutbound;
	}

	public void setEmailAddressOutbound(String emailAddressOutbound) {
		this.emailAddressOutbound = emailAddressOutbound;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(long connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public long getTokenId() {
		return tokenId;
	}

	public void setTokenId(long tokenId) {
		this.tokenId = tokenId;
	}

	/**
	 * Any token id above 0, read from the outgoingTokenId column, selects OAuth 2; 0 or a negative
	 * id does not.
	 */
	public boolean isOAuth2Authentication() {
		return tokenId > 0;
	}
}
