/*
 * Loads the send settings of a mail account and interactions through the SCCDataService bean.
 * These static methods resolve the tenant when only a domain is known. Missing ids, an unknown
 * domain or a missing account are signalled by returning null, not by throwing, so every caller
 * must check for null. When an account is found, its domainId is set from the argument before it
 * is returned.
 */
package com.syratec.outboundemail.db.model;

import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.outboundemail.email.MailAccountSendData;
import com.syratec.outboundemail.model.Interaction;
import com.syratec.outboundemail.service.SCCDataService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Profiles {

    private Profiles() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Profiles.class);

    /**
     * Each missing id is logged and returns null before any database access. Here the caller
     * already knows the tenant, so no domain-to-tenant lookup is done.
     */
    public static MailAccountSendData loadAccountsSendData(Long tenantId, Long profileId, Long domainId) {

        if (tenantId == null) {
            LOGGER.error("tenantId is null");
            return null;
        }

        if (profileId == null) {
            LOGGER.error("profileId is null");
            return null;
        }

        if (domainId == null) {
            LOGGER.error("domainId is null");
            return null;
        }

        LOGGER.debug("Loading MailAccount details");

        MailAccountSendData mailAccount = SccAppContextUtil.getService(SCCDataService.class)
                .loadMailAccount(tenantId, profileId);

        // The loaded account does not carry the domain on its own, so it is copied in from the
        // argument for later steps.
        mailAccount.setDomainId(domainId);

        return mailAccount;
    }

    public static MailAccountSendData loadAccountsSendDataByDomainId(Long domainId, Long profileId) {

        if (profileId == null) {
            LOGGER.error("profileId is null");
            return null;
        }

        if (domainId == null) {
            LOGGER.error("domainId is null");
            return null;
        }

        LOGGER.debug("Loading MailAccount details");

        // The tenant comes from the domain through SccTenantInfoManager. If the domain maps to no
        // tenant, null is returned without logging, unlike the id checks above.
        Long tenantId = SccTenantInfoManager.getInstance().getTenantIdByDomainId(domainId);
        if (tenantId == null) {
            return null;
        }

        MailAccountSendData mailAccount = SccAppContextUtil.getService(SCCDataService.class)
                .loadMailAccountByProfileId(tenantId, profileId);
        // No live account for the profile yields null rather than an exception.
        if(mailAccount == null) {
        	return null;
        }

        mailAccount.setDomainId(domainId);

        return mailAccount;
    }

    /**
     * Resolves the tenant from the domain, then loads the interaction for that tenant and id. A
     * domain with no tenant is logged and gives null.
     */
    public static Interaction loadInteractionById(String interactionId, Long domainId) {

        LOGGER.debug("Loading interaction");

        Long tenantId = SccTenantInfoManager.getInstance().getTenantIdByDomainId(domainId);
        if (tenantId == null) {
            LOGGER.error("tenantId is null");
            return null;
        }

        return SccAppContextUtil.getService(SCCDataService.class).loadInteractionById(tenantId, interactionId);
    }
}
