package com.syratec.foundation;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's settings service: a service's settings are the properties
 * app.services.&lt;name&gt;.&lt;key&gt;.
 */
@Component
public class SccAppConfigService {

    private final Environment environment;

    public SccAppConfigService(Environment environment) {
        this.environment = environment;
    }

    public SccAppConfig getAppSvcSetting(String name) {
        return new SccAppConfig(environment, "app.services." + name + ".");
    }
}
