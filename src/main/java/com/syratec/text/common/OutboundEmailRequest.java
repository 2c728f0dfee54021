/*
 * Holds one send request as the endpoints receive it: the recipients as single address strings,
 * the subject and body, the interaction or stored email it belongs to, the uploads to attach, the
 * message type that picks the kind of send, and the profile, user, author and disposition that go
 * with it. Every field is a plain property, so a JSON binder or code such as the handler test can
 * fill it in any order.
 */
package com.syratec.text.common;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON body of the outbound email endpoints. fileUploads starts as an empty list, so an omitted
 * list can still take the inline copies that the body rewrites add.
 */
public class OutboundEmailRequest {

	private String toAddresses;
	private String ccAddresses;
	private String bccAddresses;
	private String subject;
	private String body;
	private String interactionId;
	/**
	 * Names an email in the email store; the cloud test shows its stored content and attachments
	 * are used when the request carries no body.
	 */
	private String emailId;
	private String inReplyToEmailId;
	private List<FileUploadInfo> fileUploads = new ArrayList<>();
	/**
	 * Bound from JSON by constant name, as in "messageType":"REPLY" in the tests.
	 */
	private OEMessageType messageType;
	/**
	 * Can be left out when the endpoint path names the profile, as the new-email and notification
	 * posts do.
	 */
	private Long profileId;
	private Long userId;
	private String authorId;
	private String authorName;
	private Long dispositionId;
	private MailAccountType mailAccountType;

	public String getToAddresses() {
		return toAddresses;
	}

	public void setToAddresses(String toAddresses) {
		this.toAddresses = toAddresses;
	}

	public String getCcAddresses() {
		return ccAddresses;
	}

	public void setCcAddresses(String ccAddresses) {
		this.ccAddresses = ccAddresses;
	}

	public String getBccAddresses() {
		return bccAddresses;
	}

	public void setBccAddresses(String bccAddresses) {
		this.bccAddresses = bccAddresses;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getInteractionId() {
		return interactionId;
	}

	public void setInteractionId(String interactionId) {
		this.interactionId = interactionId;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getInReplyToEmailId() {
		return inReplyToEmailId;
	}

	public void setInReplyToEmailId(String inReplyToEmailId) {
		this.inReplyToEmailId = inReplyToEmailId;
	}

	public List<FileUploadInfo> getFileUploads() {
		return fileUploads;
	}

	/**
	 * A null argument replaces the empty default list with null.
	 */
	public void setFileUploads(List<FileUploadInfo> fileUploads) {
		this.fileUploads = fileUploads;
	}

	public OEMessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(OEMessageType messageType) {
		this.messageType = messageType;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public Long getDispositionId() {
		return dispositionId;
	}

	public void setDispositionId(Long dispositionId) {
		this.dispositionId = dispositionId;
	}

	public MailAccountType getMailAccountType() {
		return mailAccountType;
	}

	public void setMailAccountType(MailAccountType mailAccountType) {
		this.mailAccountType = mailAccountType;
	}

	@Override
	public String toString() {
		// Leaves out the body, cc, bcc, uploads and author fields, so a logged request shows who
		// and what it is about but not the message text or attachments.
		return "OutboundEmailRequest [messageType=" + messageType + ", interactionId=" + interactionId + ", profileId=" + profileId
				+ ", emailId=" + emailId + ", toAddresses=" + toAddresses + ", subject=" + subject + "]";
	}
}
