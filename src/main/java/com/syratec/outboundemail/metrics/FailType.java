/*
 * Counts outbound email failures per campaign and domain, with a separate Micrometer counter map
 * for each failure kind. updateCounter builds a counter in the registry held by
 * MetricMonitorRegistry the first time a key is seen, then increments it. removeMetrics
 * unregisters every counter of that kind and empties the map, and MetricMonitorRegistry calls it
 * on all four constants when metrics stop.
 */
package com.syratec.outboundemail.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Meter;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public enum FailType {
	CONNECTION_FAIL("ConnectionFailure"), EMAIL_CREATION_FAIL("EmailCreationFailure"), EMAIL_SEND_FAIL(
			"EmailSendFailure"), GENERAL_FAIL("GeneralFailure");

	private String fail;
	/**
	 * This map lives on the enum constant, so it is shared across threads for the whole run, and
	 * the concurrent map lets computeIfAbsent build one counter per key.
	 */
	private ConcurrentMap<MetricMonitorRegistry.CampaignKey, Counter> campaignCounter;

	FailType(String fail) {
		this.fail = fail;
		this.campaignCounter = new ConcurrentHashMap<>();
	}

	public String getFailType() {
		return this.fail;
	}

	public void removeMetrics() {
		Collection<?> meters = this.campaignCounter.values();

		for (Iterator<?> i = meters.iterator(); i.hasNext();) {
			MetricMonitorRegistry.getMeterRegistry().remove((Meter) i.next());
		}
		this.campaignCounter.clear();
	}
	public void updateCounter(MetricMonitorRegistry.CampaignKey cId, String error) {
		// The error string becomes the fail tag only when the counter is first built; later calls
		// for the same key increment that counter whatever error they pass.
		this.campaignCounter.computeIfAbsent(cId,
				(k) -> Counter.builder("campaign.outboundemail.sendemailfailure")
						.description("Total number of failures to send outbound email per campaign")
						.tag("campaign", Long.toString(cId.getCampaignId()))
						.tag("domain", Long.toString(cId.getDomainId())).tag("fail", error)
						.register(MetricMonitorRegistry.getMeterRegistry()))
				  .increment();
	}
}
