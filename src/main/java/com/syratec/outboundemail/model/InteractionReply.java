/*
 * Reply record built from a sent interaction and stored through SCCDataService.
 * initializeInteractionReply copies the parent id, tenant, profile, title and addresses from an
 * Interaction. It takes the body from the request and the sender name from the mail account.
 * interactionReply then inserts the record and maps the boolean result onto ErrorCodes. id and
 * replyTime are not set by either method and stay null unless set separately.
 */
package com.syratec.outboundemail.model;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.outboundemail.email.MailAccountSendData;
import com.syratec.outboundemail.service.SCCDataService;
import com.syratec.text.common.OutboundEmailRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB object for Interaction Reply
 *
 */
public class InteractionReply {
    /**
     * These fields are package-private, so other classes in this package can read and write them
     * without the accessors.
     */
    String id;
    String parentId;
    Long profileId;
    Long tenantId;
    Long replyTime;
    String replyData;
    String name;
    String title;
    String toAddresses;
    String ccAddresses;
    String bccAddresses;

    private static final Logger LOGGER = LoggerFactory.getLogger(InteractionReply.class);

    public String getCcAddresses() {
        return ccAddresses;
    }

    public void setCcAddresses(String ccAddresses) {
        this.ccAddresses = ccAddresses;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(String toAddresses) {
        this.toAddresses = toAddresses;
    }

    public String getBccAddresses() {
        return bccAddresses;
    }

    public void setBccAddresses(String bccAddresses) {
        this.bccAddresses = bccAddresses;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public void setReplyTime(Long replyTime) {
        this.replyTime = replyTime;
    }

    public void setReplyData(String replyData) {
        this.replyData = replyData;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public Long getReplyTime() {
        return replyTime;
    }

    public String getReplyData() {
        return replyData;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the same field as getToAddresses.
     */
    public String geToAddresses() {
        return toAddresses;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Start inserting  InteractionReply to database
     *
     * @param interactionReply interaction reply object
     * @return ErrorCodes
     */
    public static ErrorCodes interactionReply(InteractionReply interactionReply) {

        // The data service is looked up from the application context on each call. true maps to
        // GENERAL_SUCCESS and false to GENERAL_ERROR. Exceptions from the lookup or the insert are
        // not caught here.
        LOGGER.debug("Start inserting  InteractionReply to database.");
        SCCDataService dataService = SccAppContextUtil.getService(SCCDataService.class);
        boolean replyInserted = dataService.insertInteractionReply(interactionReply);
        return replyInserted ? ErrorCodes.GENERAL_SUCCESS : ErrorCodes.GENERAL_ERROR;
    }

    /**
     * Set values in the interactionReply from the interaction and request
     *
     * @param interactionReply only InteractionReply
     * @param interaction      given interaction
     * @param item             from outbound request
     * @param mailAcct         mail account used for sending
     */
    public static void initializeInteractionReply(InteractionReply interactionReply, Interaction interaction,
                                                  OutboundEmailRequest item, MailAccountSendData mailAcct) {
        // Reads the url, pictureURL and videoURL fields that initializeInteraction fills, so to,
        // cc and bcc come from the request only if that ran first. The tenant and profile getters
        // unbox, so both must be set on the interaction.
        interactionReply.setParentId(interaction.getId());
        interactionReply.setTenantId(interaction.getTenantId());
        interactionReply.setProfileId(interaction.getProfileId());
        interactionReply.setName(mailAcct.getSmtpUsername());
        // Takes the body straight from the request; after initializeInteraction it equals the
        // interaction's itemContentData.
        interactionReply.setReplyData(item.getBody());
        interactionReply.setTitle(interaction.getTitle());
        interactionReply.setToAddresses(interaction.getUrl());
        interactionReply.setCcAddresses(interaction.getPictureURL());
        interactionReply.setBccAddresses(interaction.getVideoURL());
    }
}
