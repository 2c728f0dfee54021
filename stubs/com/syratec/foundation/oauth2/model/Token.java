package com.syratec.foundation.oauth2.model;

/**
 * Stand-in for the platform's OAuth 2 access token.
 */
public class Token {

    private final long tenantId;
    private final long tokenId;
    private final String username;
    private final String accessTokenValue;

    public Token(long tenantId, long tokenId, String username, String accessTokenValue) {
        this.tenantId = tenantId;
        this.tokenId = tokenId;
        this.username = username;
        this.accessTokenValue = accessTokenValue;
    }

    public long getTenantId() {
        return tenantId;
    }

    public long getTokenId() {
        return tokenId;
    }

    public String getUsername() {
        return username;
    }

    public String getAccessTokenValue() {
        return accessTokenValue;
    }
}
