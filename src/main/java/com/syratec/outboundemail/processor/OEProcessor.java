/*
 * Accepts an outbound message for processing, possibly on another thread.
 */
package com.syratec.outboundemail.processor;

import com.syratec.outbound.model.OEMessage;

public interface OEProcessor {

    public void process(OEMessage msg);
}
