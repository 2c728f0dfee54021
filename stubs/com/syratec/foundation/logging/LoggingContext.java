package com.syratec.foundation.logging;

import org.slf4j.MDC;

/**
 * Stand-in for the platform's logging context, over the SLF4J MDC.
 */
public final class LoggingContext {

    public enum Field {
        TENANT_ID, DOMAIN_ID, PROFILE_ID, INTERACTION_ID, ELAPSED_TIME
    }

    private LoggingContext() {
    }

    public static void setLogContext(Field field, Object value) {
        MDC.put(field.name(), String.valueOf(value));
    }

    public static void clearAllContext() {
        MDC.clear();
    }
}
