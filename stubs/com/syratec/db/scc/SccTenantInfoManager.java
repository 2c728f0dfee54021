package com.syratec.db.scc;

import com.syratec.foundation.SccAppContextUtil;

import org.springframework.core.env.Environment;

/**
 * Stand-in for the platform's tenant directory: a domain's tenant is the setting
 * scc.domains.&lt;domainId&gt;.tenant-id, or null.
 */
public final class SccTenantInfoManager {

    private static final SccTenantInfoManager INSTANCE = new SccTenantInfoManager();

    private SccTenantInfoManager() {
    }

    public static SccTenantInfoManager getInstance() {
        return INSTANCE;
    }

    public Long getTenantIdByDomainId(Long domainId) {
        return SccAppContextUtil.getService(Environment.class)
                .getProperty("scc.domains." + domainId + ".tenant-id", Long.class);
    }
}
