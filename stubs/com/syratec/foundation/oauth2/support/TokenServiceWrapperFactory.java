package com.syratec.foundation.oauth2.support;

import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.foundation.oauth2.model.Token;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Plain stand-in for the sign-in wrapper: hands the account's current token to the service once;
 * without a token the service is returned as it is.
 */
@Component
public class TokenServiceWrapperFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenServiceWrapperFactory.class);

    private final TokenManager tokenManager;

    public TokenServiceWrapperFactory(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    public <S> S wrap(long tenantId, long tokenId, S service, BiConsumer<S, Token> tokenSetter,
            Predicate<Throwable> isAuthenticationFailure) {
        try {
            tokenSetter.accept(service, tokenManager.getToken(tenantId, tokenId));
        } catch (TokenException e) {
            LOGGER.error("No token {} for tenant {}", tokenId, tenantId, e);
        }
        return service;
    }
}
