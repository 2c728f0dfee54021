/*
 * Publishes outbound email metrics through a single Spring-supplied Micrometer registry kept in a
 * static field. A bean method stores that registry and reads the "outboundemail" app settings
 * once. It returns a customizer that either installs name-prefix accept filters or denies every
 * meter. Static helpers then register thread-pool gauges and a send timer, keep per-campaign
 * counters in a concurrent map, pass failure counts to FailType, and remove these meters again on
 * stop or close. Every helper reads the stored registry, so the bean method must have run first.
 */
package com.syratec.outboundemail.metrics;

import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class MetricMonitorRegistry {
    private static final String CAMPAIGN = "campaign";
    private static final String QUEUE = "queue";
    private static final String DOMAIN = "domain";
    /**
     * Assigned only in meterRegistryCustomizer and null until then, so getMeterRegistry and every
     * helper that registers or removes meters depend on that bean having been created.
     */
    private static MeterRegistry meterRegistryInstance;
    private static Timer queueTimer;
    /**
     * Holds one counter per CampaignKey, built on the first increment; CampaignKey's equals and
     * hashCode decide which calls share a counter.
     */
    private static ConcurrentMap<CampaignKey, Counter> campaignTotalOutboundEmails = new ConcurrentHashMap<>();
    /**
     * Default prefixes used when there is no config or no acceptableMetrics setting; "queue"
     * matches names such as "queue.outboundemail.active" and "campaign" matches
     * "campaign.outboundemail.totaloutboundemailcount".
     */
    private static final List<String> availableMetrics = Arrays
            .asList(QUEUE, DOMAIN, CAMPAIGN);
    private static final Logger LOGGER = LoggerFactory.getLogger(MetricMonitorRegistry.class);

    private MetricMonitorRegistry() {
    }

    @Bean
    private static MeterRegistryCustomizer<MeterRegistry> meterRegistryCustomizer(MeterRegistry meterRegistry,
                                                                                  SccAppConfigService configService) {
        // The registry is both stored here and captured by the returned customizer, which ignores
        // its own parameter and configures this captured registry.
        meterRegistryInstance = meterRegistry;
        SccAppConfig appConfig = configService.getAppSvcSetting("outboundemail");
        return (unused) -> {
            // Any exception while reading settings or adding filters is logged, and filters not
            // yet added at that point are skipped.
            try {
                // With no outboundemail config, metrics stay enabled and the default prefixes
                // apply; enableMetrics also defaults to true when the key is missing.
                boolean registerMetrics = true;
                if (appConfig != null) {
                    registerMetrics = appConfig.getBoolean("enableMetrics", true);
                }

                if (registerMetrics) {
                    List<String> acceptableMetrics = appConfig != null
                            ? appConfig.getStringList("acceptableMetrics", availableMetrics)
                            : availableMetrics;
                    MeterRegistry.Config registryConfig = meterRegistry.config();
                    Iterator<String> iterator = acceptableMetrics.iterator();

                    // Each configured prefix becomes its own accept filter, added in list order;
                    // an empty list adds none.
                    while (iterator.hasNext()) {
                        String metric = iterator.next();
                        registryConfig.meterFilter(acceptString(metric));
                    }
                } else {
                    // This deny filter applies to the whole registry, not only to the outbound
                    // email meters.
                    meterRegistry.config().meterFilter(MeterFilter.deny());
                }
            } catch (Exception e) {
                LOGGER.error("Error at Outboundemail metric customizer ", e);
            }

        };
    }

    /**
     * Closes the registry before removing its meters, then clears the campaign and failure maps
     * and asks the DB metric service to drop its metrics. Unlike stopCampaignMetrics, it removes
     * every meter in the registry, gauges and the timer included.
     */
    public static void closeMetrics() {
        meterRegistryInstance.close();
        List<Meter> meters = meterRegistryInstance.getMeters();
        Iterator<Meter> iterator = meters.iterator();
        while (iterator.hasNext()) {
            Meter m = iterator.next();
            meterRegistryInstance.remove(m);
        }

        // The meters were already removed above, so this map is only cleared rather than passed to
        // removeMetrics.
        campaignTotalOutboundEmails.clear();
        removeFailureMetrics();
        stopDBMetrics();
    }

    public static void stopDBMetrics() {
       SccAppContextUtil.getService(DBMetricMonitorRegistry.class).removeMetrics();
    }

    /**
     * Removes only the per-campaign total counters, the failure counters and the DB metrics; queue
     * gauges and the timer stay registered.
     */
    public static void stopCampaignMetrics() {
        removeMetrics(campaignTotalOutboundEmails);
        removeFailureMetrics();
        stopDBMetrics();
    }

    /**
     * Each value is cast to Meter before removal, and the map is cleared afterwards so the next
     * increment builds and registers a fresh counter.
     */
    private static void removeMetrics(ConcurrentMap<?, ?> map) {
        Collection<?> meters = map.values();

        for (Iterator<?> i = meters.iterator(); i.hasNext(); ) {
            meterRegistryInstance.remove((Meter) i.next());
        }

        map.clear();
    }

    private static void removeFailureMetrics() {
        FailType.CONNECTION_FAIL.removeMetrics();
        FailType.EMAIL_CREATION_FAIL.removeMetrics();
        FailType.EMAIL_SEND_FAIL.removeMetrics();
        FailType.GENERAL_FAIL.removeMetrics();
    }

    /**
     * Accepts by name prefix; for example, "queue" accepts both "queue.outboundemail.poolsize" and
     * "queue.timer.outboundemail.sendemail.execution".
     */
    public static MeterFilter acceptString(String s) {
        return MeterFilter.accept((id) -> {
            return id.getName().startsWith(s);
        });
    }

    public static MeterRegistry getMeterRegistry() {
        return meterRegistryInstance;
    }

    /**
     * Null until initMetrics has reached the timer registration.
     */
    public static Timer getTimer() {
        return queueTimer;
    }

    public static void incCampaignTotalOutboundEmails(CampaignKey cId) {
        incCampaignCounterMetric(campaignTotalOutboundEmails, cId,
                "campaign.outboundemail.totaloutboundemailcount",
                "Total number of outbound emails per campaign"
        );
    }

    /**
     * The fail tag is the constant's own label, e.g. EMAIL_SEND_FAIL is tagged "EmailSendFailure";
     * exceptions are logged and not rethrown.
     */
    public static void incOEFailure(CampaignKey cId, FailType error) {

        try {
            error.updateCounter(cId, error.getFailType());
        } catch (Exception e) {
            LOGGER.error("Error while incrementing metric: outboundemail.sendemailfailure", e);
        }

    }

    /**
     * The name and description are used only when a key is first seen, and later calls just
     * increment; any exception is logged with the metric name and not rethrown.
     */
    public static void incCampaignCounterMetric(ConcurrentMap<CampaignKey, Counter> counter,
                                                CampaignKey cId, String buildStr, String descr) {
        try {
            counter.computeIfAbsent(cId, (k) -> {
                return Counter.builder(buildStr).description(descr)
                        .tag(CAMPAIGN, Long.toString(cId.getCampaignId()))
                        .tag(DOMAIN, Long.toString(cId.getDomainId())).register(getMeterRegistry());
            }).increment();
        } catch (Exception e) {
            LOGGER.error("Error while trying to increment metric {}, ", buildStr, e);
        }

    }

    public static void initMetrics(ThreadPoolExecutor executor, String name) {
        try {
            // Each gauge reads the executor through its method reference whenever the gauge is
            // read, and the queue tag keeps several pools apart.
            Gauge.builder("queue.outboundemail.active", executor, ThreadPoolExecutor::getActiveCount)
                    .tag(QUEUE, name)
                    .description("The current number of interactions sending outbound emails")
                    .register(getMeterRegistry());
            Gauge.builder("queue.outboundemail.poolsize", executor, ThreadPoolExecutor::getPoolSize)
                    .tag(QUEUE, name)
                    .description("The current number of threads in the pool for sending outbound emails")
                    .register(getMeterRegistry());
            Gauge.builder("queue.outboundemail.maxpoolsize", executor, ThreadPoolExecutor::getMaximumPoolSize)
                    .tag(QUEUE, name)
                    .description("The max number of threads in threadpool")
                    .register(getMeterRegistry());
            Gauge.builder("queue.outboundemail.largestpoolsize", executor, ThreadPoolExecutor::getLargestPoolSize)
                    .tag(QUEUE, name)
                    .description("The peak number of threads in the outboundemail pool")
                    .register(getMeterRegistry());
            // Reports queue depth as the size of the executor's work queue when the gauge is read.
            Gauge.builder("queue.outboundemail.queuecount", executor, (executorRef) -> {
                return executorRef.getQueue().size();
            }).tag(QUEUE, name).description("The current number of outboundemail threads waiting in queue").register(getMeterRegistry());
            // The timer has no queue tag and is kept in one static field, so each call to
            // initMetrics points getTimer at a timer with the same name. Percentiles 0.5 and 0.95
            // publish the median and the 95th percentile.
            queueTimer = Timer.builder("queue.timer.outboundemail.sendemail.execution")
                    .description("Time taken to execute outbound email tasks - includes failures")
                    .publishPercentiles(0.5D, 0.95D).register(getMeterRegistry());
        } catch (Exception e) {
            // If any registration throws, the meters after it in this block are skipped and the
            // queue name is logged.
            LOGGER.error("Error while initializing metric for thread {}", name, e);
        }

    }

    /**
     * Key for the counter maps: two keys share an entry only when both campaignId and domainId
     * match.
     */
    public static class CampaignKey {
        private long campaignId;
        private long domainId;

        public CampaignKey(long campaignId, long domainId) {
            this.campaignId = campaignId;
            this.domainId = domainId;
        }

        public long getCampaignId() {
            return campaignId;
        }

        public long getDomainId() {
            return domainId;
        }

        @Override
        public int hashCode() {
            int prime = 31;
            int result = 1;
            // Folds each 64-bit id to 32 bits as id ^ (id >>> 32), since >>> binds tighter than ^,
            // then combines with 31; e.g. campaignId 5 and domainId 7 give 31*(31+5)+7 = 1123.
            result = prime * result + (int) (this.campaignId ^ this.campaignId >>> 32);
            result = prime * result + (int) (this.domainId ^ this.domainId >>> 32);
            
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null) {
                return false;
            } else if (this.getClass() != obj.getClass()) {
                return false;
            } else {
            	CampaignKey other = (CampaignKey) obj;
                if (this.campaignId != other.campaignId) {
                    return false;
                }
                return this.domainId == other.domainId;
            }
        }
    }
}
