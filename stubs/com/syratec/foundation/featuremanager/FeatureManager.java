package com.syratec.foundation.featuremanager;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's feature flags: the setting scc.features.&lt;flag&gt;.&lt;domainId&gt;, else
 * scc.features.&lt;flag&gt;, else the default.
 */
@Component
public class FeatureManager {

    private final Environment environment;

    public FeatureManager(Environment environment) {
        this.environment = environment;
    }

    public boolean isEnabled(String flag, long domainId, boolean defaultValue) {
        String key = "scc.features." + flag;
        return environment.getProperty(key + "." + domainId, Boolean.class,
                environment.getProperty(key, Boolean.class, defaultValue));
    }
}
