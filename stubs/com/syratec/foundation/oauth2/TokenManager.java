package com.syratec.foundation.oauth2;

import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.foundation.oauth2.model.Token;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the sign-in service's token store: token &lt;id&gt; is the settings
 * scc.oauth2.tokens.&lt;id&gt;.username and .access-token; .revoked=true makes it a revoked one.
 */
@Component
public class TokenManager {

    private final Environment environment;

    public TokenManager(Environment environment) {
        this.environment = environment;
    }

    public Token getToken(long tenantId, long tokenId) throws TokenException {
        String key = "scc.oauth2.tokens." + tokenId + ".";
        if (environment.getProperty(key + "revoked", Boolean.class, false)) {
            throw new TokenException("Refresh token " + tokenId + " is revoked", true);
        }
        String accessToken = environment.getProperty(key + "access-token");
        if (accessToken == null) {
            throw new TokenException("No token " + tokenId, false);
        }
        return new Token(tenantId, tokenId, environment.getProperty(key + "username"), accessToken);
    }

    public Token refreshToken(Token token) throws TokenException {
        return getToken(token.getTenantId(), token.getTokenId());
    }
}
