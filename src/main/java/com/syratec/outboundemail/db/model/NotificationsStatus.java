/*
 * Holds one notification send result for a tenant and profile, with the send time stamped when the
 * object is created. The fields line up with the notifications_status insert, where
 * mailAccountType would fill the direction column.
 */
package com.syratec.outboundemail.db.model;

import com.syratec.outboundemail.model.OutboundState;
import com.syratec.text.common.MailAccountType;

import java.sql.Timestamp;

public class NotificationsStatus {

    private Long tenantId;
    private Long profileId;
    /**
     * Never null after construction, since the constructor always sets it and the setter rejects
     * null.
     */
    private Timestamp sentTime;
    private OutboundState status;  
    private MailAccountType mailAccountType;
    private Long id;
    
    public NotificationsStatus(Long tenantId, Long profileId, OutboundState status, MailAccountType mailAccountType) {
        super();
        this.tenantId = tenantId;
        this.profileId = profileId;
        this.status = status;
        this.mailAccountType = mailAccountType;
        // Goes through the setter so the stored value is a private copy, as with every later
        // write.
        this.setSentTime(new Timestamp(System.currentTimeMillis()));
    }
    
    public Long getTenantId() {
        return tenantId;
    }
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }
    public Long getProfileId() {
        return profileId;
    }
    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }
    public Timestamp getSentTime() {
        // Returns a fresh copy so callers cannot change the stored time through the returned
        // object.
        return new Timestamp(sentTime.getTime());
    }
    public void setSentTime(Timestamp sentTime) {
        // Stores a copy of the argument, so later changes to the caller's Timestamp do not affect
        // this object. Passing null throws a NullPointerException from getTime().
        this.sentTime = new Timestamp(sentTime.getTime());
    }
    public OutboundState getStatus() {
        return status;
    }
    public void setStatus(OutboundState status) {
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MailAccountType getMailAccountType() {
        return mailAccountType;
    }

    public void setMailAccountType(MailAccountType mailAccountType) {
        this.mailAccountType = mailAccountType;
    }

    @Override
    public String toString() {
        return "NotificationsStatus [tenantId=" + tenantId + ", profileId=" + profileId + ", sentTime=" + sentTime
                + ", status=" + status + ", mailAccountType=" + mailAccountType + ", id=" + id + "]";
    }
}
