package com.syratec.foundation.oauth2;

import com.syratec.foundation.oauth2.exception.TokenException;

/**
 * Stand-in for the platform's OAuth 2 helpers.
 */
public final class OAuth2Utils {

    private OAuth2Utils() {
    }

    public static boolean isRefreshTokenRevoked(TokenException e) {
        return e.isRevoked();
    }
}
