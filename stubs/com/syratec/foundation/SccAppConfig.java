package com.syratec.foundation;

import java.util.Arrays;
import java.util.List;

import org.springframework.core.env.Environment;

/**
 * Stand-in for one service's settings, read from the properties under its prefix.
 */
public class SccAppConfig {

    private final Environment environment;
    private final String prefix;

    SccAppConfig(Environment environment, String prefix) {
        this.environment = environment;
        this.prefix = prefix;
    }

    public String getString(String key) {
        return environment.getProperty(prefix + key);
    }

    public int getInt(String key, int defaultValue) {
        return environment.getProperty(prefix + key, Integer.class, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return environment.getProperty(prefix + key, Boolean.class, defaultValue);
    }

    /**
     * A comma-separated setting.
     */
    public List<String> getStringList(String key, List<String> defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Arrays.asList(value.trim().split("\\s*,\\s*"));
    }
}
