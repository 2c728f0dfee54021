/*
 * Exposes the HTTP API for queuing outbound emails and notifications, a database connectivity
 * probe, and metric reporting and shutdown endpoints. Each of the three POST handlers checks its
 * path variables, wraps the domain, interaction or profile id and request body into an OEMessage,
 * and hands it to the injected OEProcessor. Any exception from the processor is rethrown as an
 * SccRuntimeException carrying a fixed message, so a handler returns true only when processing
 * completed without throwing. The status endpoint reads totals from the shared
 * MetricMonitorRegistry, and the unregister endpoints tear that registry's metrics down.
 */
package com.syratec.outboundemail.controller;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.exception.SccRuntimeException;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.outbound.model.OEMessage;
import com.syratec.outboundemail.metrics.MetricMonitorRegistry;
import com.syratec.outboundemail.model.ConnectionInfo;
import com.syratec.outboundemail.processor.OEProcessor;
import com.syratec.text.common.OEMessageType;
import com.syratec.text.common.OutboundEmailRequest;

import io.micrometer.core.instrument.Counter;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/outbound-email")
public class OutboundEmailSvcController {

    /**
     * Field-injected by Spring after construction, so it is only usable once the bean is fully
     * initialised, unlike dbSvc, which is set in the constructor.
     */
    @Autowired
    OEProcessor processor;

    private static final Logger LOGGER = LoggerFactory.getLogger(OutboundEmailSvcController.class);

    /**
     * Used only by the test endpoint to open a read connection for the connectivity check.
     */
    IDBAccessService dbSvc;

    public OutboundEmailSvcController(IDBAccessService dbSvc) {
        this.dbSvc = dbSvc;
    }

    /**
     * Shared message for every processing failure; the original exception is kept as the cause so
     * its details are not lost.
     */
    private static final String LOG_MSG = "Outbound Email Processing failed";

    @PostMapping("/v1/email/domains/{domainId}/interactions/{interactionId}")
    @ResponseStatus(HttpStatus.OK)
    public boolean processOutboundEmail(@PathVariable Long domainId, @PathVariable String interactionId,
            @RequestBody OutboundEmailRequest emailItem) {
        LOGGER.info("Handling new outbound message for domainId[{}] interactionId[{}]]", domainId, interactionId);

        // trim() means an interactionId of only whitespace, such as "   ", has length 0 after
        // trimming and is rejected like a missing one.
        if (domainId == null || interactionId == null || interactionId.trim().length() == 0) {
            throw new SccRuntimeException(String.format("Invalid domainId[%s], interactionId[%s], or emailItem",
                    domainId, interactionId));
        }
        OEMessage msg = new OEMessage(domainId, interactionId, emailItem);
        // Any checked or unchecked failure from the processor is converted here, so callers see a
        // single exception type.
        try {
            processor.process(msg);
        } catch (Exception ex) {
            throw new SccRuntimeException(LOG_MSG, ex);
        }

        return true;
    }

    @PostMapping("/v1/email/domains/{domainId}/profiles/{profileId}")
    @ResponseStatus(HttpStatus.OK)
    public boolean processOutboundEmailWithoutInteraction(@PathVariable Long domainId, @PathVariable Long profileId,
            @Valid @RequestBody OutboundEmailRequest emailItem) {
        LOGGER.info("Handling new outbound message for domainId[{}]", domainId);

        // Beyond the bean validation triggered by @Valid, this explicitly requires a body with
        // both recipients and a subject before a message is built.
        if (domainId == null || emailItem == null || emailItem.getToAddresses() == null
                || emailItem.getSubject() == null) {
            throw new SccRuntimeException(String.format("Invalid domainId[%s], or emailItem[%s]", domainId, emailItem));
        }
        // Uses the profile-based OEMessage constructor, since this route carries no interaction
        // id.
        OEMessage msg = new OEMessage(domainId, profileId, emailItem);
        try {
            processor.process(msg);
        } catch (Exception ex) {
            throw new SccRuntimeException(LOG_MSG, ex);
        }

        return true;
    }

    @PostMapping("/v1/email/notifications/domains/{domainId}/profiles/{profileId}")
    @ResponseStatus(HttpStatus.OK)
    public boolean processEmailNotifications(@PathVariable Long domainId, @PathVariable Long profileId,
            @RequestBody OutboundEmailRequest emailItem) {
        LOGGER.info("Handling new notification for domainId[{}] profileId[{}]]", domainId, profileId);

        if (domainId == null || profileId == null) {
            throw new SccRuntimeException(
                    String.format("Invalid domainId[%s], profileId[%s], or emailItem", domainId, profileId));
        }
        // Tags the request as a notification before it is wrapped, so the processor can tell it
        // apart from the same body posted to the other routes.
        emailItem.setMessageType(OEMessageType.NOTIFICATION);
        OEMessage msg = new OEMessage(domainId, profileId, emailItem);
        try {
            processor.process(msg);
        } catch (Exception ex) {
            throw new SccRuntimeException(LOG_MSG, ex);
        }

        return true;
    }

    @GetMapping("/test")
    public ConnectionInfo test(HttpServletRequest request) {
        // Starts optimistic as PASSED and is overwritten only if opening the DAO or running the
        // query throws.
        ConnectionInfo connInfo = new ConnectionInfo();
        connInfo.setSccDBInfo(ConnectionInfo.PASSED);

        try {
            // try-with-resources closes the DAO after the probe query whether or not it succeeds;
            // the result of "select 1" is discarded because only reaching the database matters.
            try (F9JdbcDao f9JdbcDao = dbSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
                f9JdbcDao.queryForObject("select 1 as count", (rs, rowNum) -> rs.getLong("count"));
            }
        } catch (Exception e) {
            LOGGER.error("SCC connection failed", e);
            // The exception message is appended to the FAILED marker so the response shows why the
            // connection failed.
            connInfo.setSccDBInfo(ConnectionInfo.FAILED + e.getMessage());
        }

        return connInfo;
    }

    @GetMapping("/status")
    public String profileStatus() {
        // Counted by the per-campaign meters that the send handlers increment.
        long countSentSuccess = countOf("campaign.outboundemail.totaloutboundemailcount");
        // Both totals come from counters alive in the registry, which is why the log lines and
        // page describe them as counts since the last restart.
        long countSentFailed = countOf("campaign.outboundemail.sendemailfailure");
        LOGGER.info("Number of outbound emails successfully sent since last restart: {}", countSentSuccess);
        LOGGER.info("Number of outbound emails failed to send since last restart: {}", countSentFailed);

        // The response is an HTML fragment with bold totals, joined by a paragraph tag.
        StringBuilder sb = new StringBuilder();
        sb.append("Number of outbound emails since last restart sent successfully: <b>").append(countSentSuccess)
                .append("</b>");
        sb.append("<p>Number of outbound emails since last restart failed to send: <b>").append(countSentFailed)
                .append("</b>");

        return sb.toString();
    }

    /**
     * find(name).counters() returns every counter registered under that name whatever its tags,
     * and their counts are summed. With counters at 3.0 and 4.0 the result is 7; with none
     * registered the stream is empty and the result is 0. The cast to long drops any fraction.
     */
    private static long countOf(String meterName) {
        return (long) MetricMonitorRegistry.getMeterRegistry().find(meterName).counters().stream()
                .mapToDouble(Counter::count).sum();
    }

    @PutMapping("/unregister")
    public void closeMetrics(HttpServletRequest request) {
        MetricMonitorRegistry.closeMetrics();
    }

    @PutMapping("/unregister/campaign")
    public void stopCampaignMetrics(HttpServletRequest request) {
        MetricMonitorRegistry.stopCampaignMetrics();
    }
}
