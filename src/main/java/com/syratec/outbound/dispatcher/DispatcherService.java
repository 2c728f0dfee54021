/*
 * Static entry point that hands outbound-email results to the agent-console messaging handler.
 * Each call builds a new RmqDispatchHandler through getDispatcher and passes its arguments on. The
 * Interaction overload sends a terminate message or an auto-reply result depending on status. The
 * two EmailInfo overloads forward either reply text or a compose request along with the status and
 * profile id.
 */
package com.syratec.outbound.dispatcher;

import com.syratec.outboundemail.email.EmailInfo;
import com.syratec.outboundemail.exception.DispatchException;
import com.syratec.outboundemail.model.ErrorCodes;
import com.syratec.outboundemail.model.Interaction;
import com.syratec.text.common.OutboundEmailRequest;

public final class DispatcherService {

    // Hidden constructor
    private DispatcherService() {
    }
    
    public static void dispatch(Interaction inter, ErrorCodes status) throws DispatchException {
        RmqDispatchHandler dispatcher = getDispatcher();

        if (dispatcher != null) {
            // A null status selects the terminate message; any non-null status, GENERAL_SUCCESS
            // included, selects the auto-reply result message.
            if (status == null)
                dispatcher.dispatch(inter);
            else
                dispatcher.dispatch(inter,status);
        }
    }
    
    public static void dispatch(EmailInfo emailInfo, String replyMsg, 
			 ErrorCodes status, Long profileId) throws DispatchException {
    	RmqDispatchHandler dispatcher = getDispatcher();
        dispatcher.dispatch(emailInfo, replyMsg, status, profileId);
    }

    public static void dispatch(EmailInfo emailInfo, OutboundEmailRequest saveRequest, 
			 ErrorCodes status, Long profileId) throws DispatchException {
        RmqDispatchHandler dispatcher = getDispatcher();
        dispatcher.dispatch(emailInfo, saveRequest, status, profileId);
    }

    // Private Helper Methods
    
    private static RmqDispatchHandler getDispatcher() {
        // A new instance is built on every call; the handler has no instance fields, so nothing
        // carries over between dispatches.
        return new RmqDispatchHandler();
    }

}
