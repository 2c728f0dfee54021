package com.syratec.db.exception;

/**
 * Stand-in for the platform's unchecked failure.
 */
public class SccRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SccRuntimeException(String message) {
        super(message);
    }

    public SccRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
