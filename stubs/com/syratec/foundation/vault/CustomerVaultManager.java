package com.syratec.foundation.vault;

import com.syratec.foundation.SccAppContextUtil;

import org.springframework.core.env.Environment;

/**
 * Stand-in for the customers' secret vault: a secret is the setting
 * scc.vault.&lt;tenantId&gt;.&lt;vaultId&gt;.
 */
public final class CustomerVaultManager {

    private CustomerVaultManager() {
    }

    public static String getSecret(long tenantId, long vaultId) {
        String secret = SccAppContextUtil.getService(Environment.class)
                .getProperty("scc.vault." + tenantId + "." + vaultId);
        if (secret == null) {
            throw new IllegalStateException("No secret " + vaultId + " for tenant " + tenantId);
        }
        return secret;
    }
}
