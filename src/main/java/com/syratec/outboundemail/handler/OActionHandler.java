package com.syratec.outboundemail.handler;

import com.syratec.foundation.logging.LoggingContext;
import com.syratec.outbound.model.OEMessage;
import com.syratec.outboundemail.ProfileTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for action processors
 */
public interface OActionHandler<T> {

    Logger LOGGER = LoggerFactory.getLogger(OActionHandler.class);


    /**
     * Handles processing of the outbound action.
     *
     * @param event event to handle
     * @return true if event handled correctly, otherwise false
     */
    default boolean process(T event) {

        // Any exception from handle is logged and turned into false, so it never reaches the
        // caller.
        ProfileTimer profileTimer = new ProfileTimer();

        LOGGER.debug("Action begin");
        boolean bRet = true;

        try {
            bRet = handle(event);
            // Elapsed time is recorded only when handle returns normally.
            LoggingContext.setLogContext(LoggingContext.Field.ELAPSED_TIME, "" + profileTimer.getElapsedTime());
            LOGGER.debug("Action end: {}", bRet ? "succeeded" : "failed");
        } catch (Exception e) {
            LOGGER.error("Action end: failed", e);
            bRet = false;
        } finally {
            // Runs on every path and clears all logging context on this thread, including fields
            // set before process was called.
            LoggingContext.clearAllContext();
        }

        return bRet;
    }

    boolean handle(T event);
    boolean handle(OEMessage event);
}
