/*
 * Sending contract whose send method Spring Retry re-invokes on MessagingException, three attempts
 * one second apart, passing the last exception to the recover method for an error code.
 */
package com.syratec.outboundemail.email;

import com.syratec.outboundemail.exception.MessagingException;
import com.syratec.outboundemail.model.ErrorCodes;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Recover;
import org.springframework.retry.annotation.Retryable;

public interface EmailAdapter {

    @Retryable(value = {MessagingException.class}, maxAttempts = 3, backoff = @Backoff(delay = 1000))
    ErrorCodes sendOutboundEmail(EmailInfo emailInfo) throws MessagingException;

    @Recover
    ErrorCodes sendOutboundEmailFallback(MessagingException e);
}
