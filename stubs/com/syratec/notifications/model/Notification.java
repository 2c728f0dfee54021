package com.syratec.notifications.model;

import com.syratec.text.common.MailAccountType;

/**
 * Stand-in for the notifications library's notification about a mail account.
 */
public class Notification {

    private final long tenantId;
    private final long profileId;
    private long domainId;
    private MailAccountType mailAccountType;
    private String mailAccountUserName;
    private EmailErrorType emailErrorType;

    public Notification(long tenantId, long profileId) {
        this.tenantId = tenantId;
        this.profileId = profileId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public void setMailAccountType(MailAccountType mailAccountType) {
        this.mailAccountType = mailAccountType;
    }

    public void setMailAccountUserName(String mailAccountUserName) {
        this.mailAccountUserName = mailAccountUserName;
    }

    public void setEmailErrorType(EmailErrorType emailErrorType) {
        this.emailErrorType = emailErrorType;
    }

    @Override
    public String toString() {
        return "Notification [tenantId=" + tenantId + ", profileId=" + profileId + ", domainId=" + domainId
                + ", mailAccountType=" + mailAccountType + ", mailAccountUserName=" + mailAccountUserName
                + ", emailErrorType=" + emailErrorType + "]";
    }
}
