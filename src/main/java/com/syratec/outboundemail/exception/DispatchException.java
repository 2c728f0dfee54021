package com.syratec.outboundemail.exception;

/**
 * Unchecked failure to hand a result to the agent console; callers only log it.
 */
public class DispatchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DispatchException(String message, Throwable cause) {
		super(message, cause);
	}
}
