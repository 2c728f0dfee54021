/*
 * Wraps an outbound-email request with its domain, profile and interaction ids. The message type
 * is copied from the request at construction and can later be replaced through setMessageType
 * without touching the request. One constructor takes the interaction id and reads the profile id
 * from the request; the other takes the profile id and leaves the interaction id at its default.
 */
package com.syratec.outbound.model;

import com.syratec.text.common.OEMessageType;
import com.syratec.text.common.OutboundEmailRequest;

public class OEMessage {

	private Long domainId;
	private Long profileId;
	/**
	 * The empty-string default survives only with the profile-id constructor; the other
	 * constructor overwrites it, with null if null is passed.
	 */
	private String interactionId = "";
	
	private OutboundEmailRequest emailItem;
	private OEMessageType messageType;
	
	public OEMessage(Long domainId, String interactionId, 
			OutboundEmailRequest emailItem) {
		this.domainId = domainId;
		this.interactionId = interactionId;
		this.emailItem = emailItem;
		// Both constructors dereference emailItem, so a null request throws NullPointerException
		// here.
		this.messageType = emailItem.getMessageType();
		this.profileId = emailItem.getProfileId();
	}
	
	public OEMessage(Long domainId, Long profileId, 
			OutboundEmailRequest emailItem) {
		this.domainId = domainId;
		this.profileId = profileId;
		this.emailItem = emailItem;
		// The profile id here comes from the argument, not from the request, and may differ from
		// emailItem.getProfileId().
		this.messageType = emailItem.getMessageType();
	} 

	/**
	 * @return the domainId
	 */
	public Long getDomainId() {
		return domainId;
	}

	/**
	 * @return the profileId
	 */
	public Long getProfileId() {
		return profileId;
	}

	/**
	 * @return the interactionId
	 */
	public String getInteractionId() {
		return interactionId;
	}

	/**
	 * @return the emailItem
	 */
	public OutboundEmailRequest getEmailItem() {
		return emailItem;
	}

	/**
	 * @return the messageType
	 */
	public OEMessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(OEMessageType messageType) {
		this.messageType = messageType;
	}
}
