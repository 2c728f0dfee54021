package com.independentsoft.exchange;

/**
 * Stand-in for the Exchange web services client: an OAuth access token.
 */
public class OAuthToken {

    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
