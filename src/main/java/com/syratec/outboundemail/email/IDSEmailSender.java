/*
 * Sends one email through an Exchange service that is built for a single mail account, using basic
 * credentials or an OAuth 2 token wrapper. sendImpl runs sendImplInternal and turns any failure
 * into a MessagingException with an error code. sendImplInternal builds the message and probes the
 * Outbox to test the connection. It then creates the message on the server, attaches files from
 * NAS paths or from cloud downloads, and sends it. Each Exchange failure along the way is counted
 * in the metrics under the account's profile and domain. Each attachment call updates the shared
 * ItemId's change key, so later calls use the message's current version.
 */
package com.syratec.outboundemail.email;

import com.syratec.email.util.IDSUtils;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.oauth2.model.Token;
import com.syratec.foundation.oauth2.support.TokenServiceWrapperFactory;
import com.syratec.outboundemail.exception.MessagingException;
import com.syratec.outboundemail.metrics.FailType;
import com.syratec.outboundemail.metrics.MetricMonitorRegistry;
import com.syratec.outboundemail.model.ErrorCodes;
import com.syratec.outboundemail.util.Utilities;
import com.syratec.services.email.api.models.Attachment;
import com.syratec.text.common.FileUploadInfo;
import com.independentsoft.exchange.AttachmentId;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.FileAttachment;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.OAuthToken;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.ShapeType;
import com.independentsoft.exchange.StandardFolder;
import com.independentsoft.exchange.StandardFolderId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;

public class IDSEmailSender extends EmailSender {
	private static final Logger LOGGER = LoggerFactory.getLogger(IDSEmailSender.class);
	/**
	 * Built once in the constructor and reused for the probe, create, attachment and send calls of
	 * every send by this instance.
	 */
	private final Service service;
	private final ExchangeMailAccountSendData account;
	/**
	 * Shared text of every MessagingException thrown by sendImpl; only the error code tells the
	 * failure kinds apart.
	 */
	private static final String LOGSTRING = "Failed sending email";

	IDSEmailSender(EmailInfo emailInfo, ExchangeMailAccountSendData mailAccount) {
		super(emailInfo, mailAccount);
		this.account = mailAccount;
		this.service = createService(mailAccount);
	}

	/**
	 * Both timeouts are narrowed from long to int. With basic authentication the plain Service is
	 * returned. With OAuth 2 the service is handed to the token wrapper factory from the
	 * application context, along with the tenant, the token id and the two callbacks below, and
	 * the wrapped object replaces it.
	 */
	private static Service createService(ExchangeMailAccountSendData mailAccount) {
		Service service = new Service();
		service.setUrl(mailAccount.getSmtpHost());
		service.setConnectTimeout((int) mailAccount.getConnectionTimeout());
		service.setReadTimeout((int) mailAccount.getTimeout());
		if (!mailAccount.isOAuth2Authentication()) {
			LOGGER.debug("Using basic authentication");
			service.setUsername(mailAccount.getSmtpUsername());
			service.setPassword(mailAccount.getSmtpPassword());
		} else {
			LOGGER.debug("Using OAuth 2 authentication");
			TokenServiceWrapperFactory wrapperFactory = SccAppContextUtil.getService(TokenServiceWrapperFactory.class);
			service = wrapperFactory.wrap(mailAccount.getTenantId(), mailAccount.getTokenId(), service,
					IDSEmailSender::setToken, IDSEmailSender::isAuthenticationFailure);
		}
		// Runs after the wrapping, so the version is set on whichever instance is returned.
		IDSUtils.setExchangeVersion(service);
		return service;
	}

	/**
	 * Passed to the wrapper as the way to put a token's access value onto the service.
	 */
	private static void setToken(Service service, Token token) {
		service.setOAuthToken(new OAuthToken(token.getAccessTokenValue()));
	}

	/**
	 * True only for a ServiceException whose response code is "401". It is passed to the wrapper
	 * and is also used by sendImpl to choose AUTHENTICATION_FAILED.
	 */
	private static boolean isAuthenticationFailure(Throwable t) {
		if (t instanceof ServiceException) {
			ServiceException serviceException = (ServiceException) t;
			return "401".equals(serviceException.getResponseCode());
		}
		return false;
	}

	/**
	 * Response code "360" is treated as a timeout. Any other code or exception type gives false.
	 */
	private static boolean isTimeOutException(Throwable t) {
		if (t instanceof ServiceException) {
			ServiceException serviceException = (ServiceException) t;
			return "360".equals(serviceException.getResponseCode());
		}
		return false;
	}

	@Override
	boolean sendImpl() throws MessagingException {
		try {
			sendImplInternal();
		} catch (ServiceException e) {
			LOGGER.error("Something wrong with Exchange server --[{}]--, error code is '{}' and fault code is '{}'.",
					account, e.getResponseCode(), e.getFaultCode(), e);
			if (isTimeOutException(e))
				throw new MessagingException(LOGSTRING, ErrorCodes.GENERAL_ERROR);
			else if(isAuthenticationFailure(e))
				throw new MessagingException(LOGSTRING, ErrorCodes.AUTHENTICATION_FAILED);
			else
				throw new MessagingException(LOGSTRING, ErrorCodes.CONN_FAILED);
		} catch (Exception e) {
			// Reached for the IOException from attachment handling, the IllegalArgumentException
			// from addRecepients and other runtime errors; all of them become GENERAL_ERROR.
			LOGGER.error(e.getMessage(), e);
			throw new MessagingException(LOGSTRING, ErrorCodes.GENERAL_ERROR);
		}
		return true;
	}

	private void sendImplInternal() throws ServiceException, IOException {
		Message message = new Message();
		// Recipients are parsed first, so a message with no address fails before any server call.
		addRecepients(message);

		message.setFrom(new Mailbox(account.getReplyEmailAddress()));
		message.setSubject(emailInfo.getSubject());
		// A blank body leaves the message with no body; a non-blank one is always sent as HTML.
		if (StringUtils.isNotBlank(getEmailBody())) {
			message.setBody(new Body(getEmailBody(), BodyType.HTML));
		}

		// add threading headers
		Map<String, String> messageHeader = emailInfo.getHeaders();
		// Each threading header is copied only when its key is present.
		if (messageHeader.containsKey("References")) {
			message.setReferences(messageHeader.get("References"));
		}
		if (messageHeader.containsKey("In-Reply-To")) {
			message.setInReplyTo(messageHeader.get("In-Reply-To"));
		}

		// Add reply-to to the message if set
		if (emailInfo.getMailAccountSendData().getEmailAddressOutbound() != null
				&& emailInfo.getMailAccountSendData().getEmailAddressOutbound().length() > 3) {
			message.getReplyTo().add(new Mailbox(emailInfo.getMailAccountSendData().getEmailAddressOutbound()));
		}

		LOGGER.debug("SENDING EMAIL: Connecting to {}...", emailInfo.getLogString());
		try {
			// Fetching only the Outbox's id serves as a connection check. A failure is counted as
			// CONNECTION_FAIL and rethrown to sendImpl.
			service.getFolder(new StandardFolderId(StandardFolder.OUTBOX), ShapeType.ID);
		} catch (ServiceException ex) {
			LOGGER.error("SENDING EMAIL EXCEPTION: Connection FAILED for {}: {}", emailInfo.getLogString(),
					ex.getMessage(), ex);
			MetricMonitorRegistry.incOEFailure(
					new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()),
					FailType.CONNECTION_FAIL);
			throw ex;
		}

		LOGGER.debug("SENDING EMAIL: Creating message for {}...", emailInfo.getLogString());
		ItemId messageId;
		try {
			// The returned id names the message on the server. Both the attachment calls and the
			// send use it.
			messageId = service.createItem(message);
		} catch (ServiceException ex) {
			LOGGER.error("SENDING EMAIL EXCEPTION: Creation of message FAILED for {}: {}", emailInfo.getLogString(),
					ex.getMessage(), ex);
			MetricMonitorRegistry.incOEFailure(
					new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()),
					FailType.EMAIL_CREATION_FAIL);
			throw ex;
		}

		// An empty email id means attachments come from NAS paths; otherwise they are downloaded
		// from the cloud. In both paths a failed attachment stops the send.
		if (StringUtils.isEmpty(emailInfo.getEmailId())) { // From NAS
			// Attachment loading runs only when the NAS flag is set, and its false result is
			// turned into an IOException that stops the send.
			if (emailInfo.hasAttachmentOnNAS() && !addAttachmentsFromNAS(messageId)) {
				throw new IOException("Failed adding attachments from NAS");
			}
		} else {
			// On failure this throws an IOException itself, so no result check is needed here.
			addAttachmentsFromCloud(messageId);
		}

		LOGGER.debug("SENDING EMAIL: Sending to {}...", emailInfo.getLogString());
		try {
			// Sends the created message by id, passing Sent Items as the target folder. A failure
			// is counted as EMAIL_SEND_FAIL.
			service.send(messageId, true, new StandardFolderId(StandardFolder.SENT_ITEMS));
			LOGGER.debug("SENDING EMAIL SUCCESSFUL: {}", emailInfo.getLogString());
		} catch (ServiceException ex) {
			LOGGER.error("SENDING EMAIL FAILED: Exception in sending email - {}: {}", emailInfo.getLogString(),
					ex.getMessage(), ex);
			MetricMonitorRegistry.incOEFailure(
					new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()),
					FailType.EMAIL_SEND_FAIL);
			throw ex;
		}
		// Reached only after a successful send; any exception above leaves this step out.
		clearTempCloudDirectory();
	}

	/**
	 * Parses the to, cc and bcc strings into Mailbox entries. It throws IllegalArgumentException,
	 * with the tenant and the raw to string, when all three lists stay empty.
	 */
	void addRecepients(Message message) {
		for (String to : Utilities.parseAddress(emailInfo.getToAddresses())) {
			message.getToRecipients().add(new Mailbox(to));
		}
		for (String cc : Utilities.parseAddress(emailInfo.getCcAddresses())) {
			message.getCcRecipients().add(new Mailbox(cc));
		}
		for (String bcc : Utilities.parseAddress(emailInfo.getBccAddresses())) {
			message.getBccRecipients().add(new Mailbox(bcc));
		}
		if (message.getToRecipients().isEmpty() && message.getCcRecipients().isEmpty()
				&& message.getBccRecipients().isEmpty()) {
			String noRecipientErr = String.format("Exception - no recipient addresses for tenantId[%s] to[%s]",
					emailInfo.getTenantId(), emailInfo.getToAddresses());
			throw new IllegalArgumentException(noRecipientErr);
		}
	}

	/**
	 * Reads each NAS file fully into memory and attaches it. Returns false when there are no NAS
	 * attachments or at the first failure, and true once the whole map has been processed.
	 */
	private boolean addAttachmentsFromNAS(ItemId itemId) {
		if (!emailInfo.hasAttachmentOnNAS()) {
			return false;
		}

		for (FileUploadInfo fileUpload : emailInfo.getListOfFileUploads().values()) {
			Path attachmentPath = null;

			try {
				attachmentPath = getFilePath(fileUpload);
				// A file whose path resolves to null is skipped without error.
				if (attachmentPath != null) {
					LOGGER.debug("SENDING EMAIL - adding attachment: file {}", attachmentPath);
					byte[] content = Files.readAllBytes(attachmentPath);
					FileAttachment fileAttachment = new FileAttachment(content, fileUpload.getOrigFileName());
					if (fileUpload.isInline()) {
						fileAttachment.setInline(true);
						// The content id is the name up to its first dot: "logo.png" gives "logo"
						// and "a.b.png" gives "a". A name without a dot is used whole.
						fileAttachment.setContentId(StringUtils.substringBefore(fileUpload.getOrigFileName(), "."));
					}
					AttachmentId attachmentId = service.createAttachment(fileAttachment, itemId);
					// Adding an attachment changes the message's change key. Storing the new one
					// keeps the next attachment call and the send pointed at the current version.
					itemId.setChangeKey(attachmentId.getRootItemChangeKey());
				}
			} catch (BeansException | IOException | ServiceException e1) {
				// Log and stop adding the remaining attachments
				LOGGER.error("Error while processing attachments for {}", emailInfo.getLogString(), e1);
				// Attachments already added stay on the server copy of the message.
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds the cloud attachments to the message, if there are any. The first attachment that fails
	 * ends it with an IOException.
	 */
	public void addAttachmentsFromCloud(ItemId itemId) throws IOException {
		if (!emailInfo.hasAttachmentsOnCloud()) {
			return;
		}
		// If the temp directory cannot be created, the method returns without adding attachments
		// and without an error.
		if (!createTempCloudDirectory()) {
			return;
		}

		for (Attachment att : emailInfo.getCloudAttachments().values()) {
			InputStream stream = null;
			try {
				String fileName = att.getFileName();

				// Get the attachment content from the cloud and put in a temp place
				File file = emailInfo.downloadAttachment(att.getId(), tempCloudDir.toAbsolutePath() + File.separator + baseFileName(fileName));

				LOGGER.debug("SENDING EMAIL - adding attachment: file {}", fileName);
				stream = new FileInputStream(file);

				// The stream holds the downloaded content, while the attachment keeps the full
				// original file name rather than the base name used on disk.
				FileAttachment fileAttachment = new FileAttachment(stream);
				fileAttachment.setName(fileName);
				if (att.isInline()) {
					fileAttachment.setInline(true);
					fileAttachment.setContentId(StringUtils.substringBefore(fileName, "."));
				}

				AttachmentId attachmentId = service.createAttachment(fileAttachment, itemId);
				itemId.setChangeKey(attachmentId.getRootItemChangeKey());
			} catch (Exception e) {
				LOGGER.error("Exception in processing attachments for {}", emailInfo.getLogString(), e);
				// Any failure, including one from the download, ends the loop and is rethrown as
				// one IOException.
				throw new IOException("Failed adding attachments from cloud", e);
			} finally {
				// The stream is closed either way, even if it was never opened.
				IOUtils.closeQuietly(stream);
			}
		}
	}

	/**
	 * Keeps only the last path element: "dir/report.pdf" gives "report.pdf". A path with no file
	 * name, such as "/", gives "", and null stays null.
	 */
	private static String baseFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		Path name = Paths.get(fileName).getFileName();
		return name == null ? "" : name.toString();
	}

}
