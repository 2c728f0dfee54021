package com.syratec.db.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's database metrics: the connection-pool meters.
 */
@Component
public class DBMetricMonitorRegistry {

    private final MeterRegistry meterRegistry;

    public DBMetricMonitorRegistry(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    public void removeMetrics() {
        meterRegistry.getMeters().stream().filter(m -> m.getId().getName().startsWith("hikaricp"))
                .forEach(meterRegistry::remove);
    }
}
