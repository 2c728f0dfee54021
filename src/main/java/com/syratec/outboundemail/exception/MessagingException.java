package com.syratec.outboundemail.exception;

import com.syratec.outboundemail.model.ErrorCodes;

/**
 * Exception wrapper for messaging errors, optionally carrying an error code
 */
public class MessagingException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Stays null unless set by the two-argument message constructor or by setErrorCode.
     */
    private ErrorCodes errorCode;

    /**
     * Create new instance of exception
     *
     * @param message error message
     */
    public MessagingException(String message) {
        super(message);
    }

    /**
     * Create new instance of exception
     *
     * @param message error message
     * @param errorCode error code of the failure
     */
    public MessagingException(String message, ErrorCodes errorCode) {
        super(message);
        setErrorCode(errorCode);
    }

    /**
     * Create new instance of exception
     *
     * @param cause original exception to be wrapped
     */
    public MessagingException(Throwable cause) {
        // With only a cause, getMessage falls back to the cause's toString, as Throwable does.
        super(cause);
    }

    /**
     * Create new instance of exception
     *
     * @param message error message
     * @param cause    original exception to be wrapped
     */
    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ErrorCodes getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCodes errorCode) {
        this.errorCode = errorCode;
    }

}
