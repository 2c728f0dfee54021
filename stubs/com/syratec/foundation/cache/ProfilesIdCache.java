package com.syratec.foundation.cache;

import com.syratec.foundation.SccAppContextUtil;

import org.springframework.core.env.Environment;

/**
 * Stand-in for the platform's profile cache: a profile's campaign is the setting
 * scc.profiles.&lt;profileId&gt;.campaign-id, or null.
 */
public final class ProfilesIdCache {

    private static final ProfilesIdCache INSTANCE = new ProfilesIdCache();

    private ProfilesIdCache() {
    }

    public static ProfilesIdCache getInstance() {
        return INSTANCE;
    }

    public Long getCampaignId(Long tenantId, long profileId) {
        return SccAppContextUtil.getService(Environment.class)
                .getProperty("scc.profiles." + profileId + ".campaign-id", Long.class);
    }
}
