package com.syratec.foundation.oauth2.exception;

/**
 * Stand-in for the platform's token failure; revoked tells a revoked refresh token apart.
 */
public class TokenException extends Exception {

    private static final long serialVersionUID = 1L;
    private final boolean revoked;

    public TokenException(String message, boolean revoked) {
        super(message);
        this.revoked = revoked;
    }

    public boolean isRevoked() {
        return revoked;
    }
}
