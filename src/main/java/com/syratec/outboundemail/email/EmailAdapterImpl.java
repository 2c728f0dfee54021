/*
 * Sends one email through EmailSender and turns the outcome into an ErrorCodes value: success when
 * the send returns, or the exception's own code once retries are exhausted.
 */
package com.syratec.outboundemail.email;

import com.syratec.outboundemail.exception.MessagingException;
import com.syratec.outboundemail.model.ErrorCodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EmailAdapterImpl implements EmailAdapter {

    private static final Logger LOGGER =  LoggerFactory.getLogger(EmailAdapterImpl.class);

    public ErrorCodes sendOutboundEmail(EmailInfo emailInfo) throws MessagingException {
        try {
            LOGGER.debug("Try sending email for {}", emailInfo.getLogString());
            EmailSender.sendEmail(emailInfo);
        }   catch (MessagingException e) {
            LOGGER.debug("Failed to send the email retry will happen soon", e);
            // Rethrowing is required, since the retry advice only sees a failure if the exception
            // leaves this method.
            throw e;
        }
        return ErrorCodes.GENERAL_SUCCESS;
    }

    public ErrorCodes sendOutboundEmailFallback(MessagingException e) {
        LOGGER.debug("All retry attempt failed for sending the email", e);
        return e.getErrorCode();
    }
}
