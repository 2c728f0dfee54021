/*
 * Models a row of the outboundemail_status table and offers static helpers that insert or update
 * it through the SCCDataService bean. A status is built with its creation time set to now, then
 * passed to the insert helper or to one of the update helpers. The reply update keys on
 * socialItemRepliesId and the interaction update keys on socialItemId.
 */
package com.syratec.outboundemail.db.model;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.outboundemail.model.OutboundState;
import com.syratec.outboundemail.service.SCCDataService;

import java.sql.Timestamp;

public class OutboundEmailStatus {

    private String socialItemId;
    private String socialItemRepliesId;
    /**
     * Fixed at -3 for every instance; there is no setter, so it cannot be changed.
     */
    private Long userId = -3l;
    private Timestamp creationTime;
    private OutboundState status;  
    private String errorMessage;
    private Long tenantId;
   
    public OutboundEmailStatus(String socialItemId, String socialItemRepliesId, OutboundState status, String errorMessage,
            Long tenantId) {
        super();
        this.socialItemRepliesId = socialItemRepliesId;
        this.socialItemId = socialItemId;
        // Unlike NotificationsStatus, the Timestamp here is stored and returned by reference, not
        // copied.
        this.setCreationTime(new Timestamp(System.currentTimeMillis()));
        this.status = status;
        this.errorMessage = errorMessage;
        this.tenantId = tenantId;
    }
    public String getSocialItemId() {
        return socialItemId;
    }
    public void setSocialItemId(String socialItemId) {
        this.socialItemId = socialItemId;
    }
    public String getSocialItemRepliesId() {
        return socialItemRepliesId;
    }
    public void setSocialItemRepliesId(String socialItemRepliesId) {
        this.socialItemRepliesId = socialItemRepliesId;
    }
    public OutboundState getStatus() {
        return status;
    }
    public void setStatus(OutboundState status) {
        this.status = status;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public Timestamp getCreationTime() {
        return creationTime;
    }
    public void setCreationTime(Timestamp creationTime) {
        this.creationTime = creationTime;
    }
    public Long getUserId() {
        return userId;
    }
    public Long getTenantId() {
        return tenantId;
    }
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Fetches the service from the application context on each call rather than holding it, so it
     * works on plain objects that Spring did not create. The boolean result is whatever the
     * service reports for the insert.
     */
    public static boolean saveOutboundemailStatus(OutboundEmailStatus outboundEmailStatus) {
        return SccAppContextUtil.getService(SCCDataService.class)
        .insertOutboundEmailStatus(outboundEmailStatus);
    }
    
    /**
     * Matches the existing row by socialItemRepliesId and tenantId and rewrites only status and
     * errorMessage.
     */
    public static boolean updateOutboundemailStatusReply(OutboundEmailStatus outboundEmailStatus) {
        return SccAppContextUtil.getService(SCCDataService.class)
        .updateOutboundEmailStatusReply(outboundEmailStatus);
    }

    /**
     * Matches the existing row by socialItemId and tenantId, so it fits statuses recorded against
     * an interaction rather than a reply.
     */
    public static boolean updateOutboundemailStatusInteraction(OutboundEmailStatus outboundEmailStatus) {
        return SccAppContextUtil.getService(SCCDataService.class)
        .updateOutboundEmailStatusInteraction(outboundEmailStatus);
    }

}
