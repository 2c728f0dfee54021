/*
 * Processes each outbound message asynchronously. process wraps the message in a Runnable task and
 * submits it to the shared email-queue thread pool from OETaskService, so the caller returns at
 * once. A pool thread later passes the message to the injected OActionHandler. The task is a
 * non-static inner class so that it can reach that handler field.
 */
package com.syratec.outboundemail.processor.impl;

import com.syratec.outbound.model.OEMessage;
import com.syratec.outboundemail.handler.OActionHandler;
import com.syratec.outboundemail.processor.OEProcessor;
import com.syratec.outboundemail.service.OETaskService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public final class OEProcessorImpl implements OEProcessor {
    
    @Autowired
    OActionHandler<OEMessage> handlerMgr;
		
    @Override
    public void process(OEMessage msg) {
        executeEmailTask(newIntrxTask(msg));
    }
		
    private void executeEmailTask(ProcessorTask task) {
        OETaskService.getEmailQueueInstance().execute(task);
    }
		
    private ProcessorTask newIntrxTask(OEMessage msg) {
        return new ProcessorTask(msg);
    }
		
    private class ProcessorTask implements Runnable {

        OEMessage message;
        
        ProcessorTask(OEMessage message) {
            this.message = message;                
	}
        
        @Override
        public void run() {
	    handlerMgr.process(message);
        }
    }
}
