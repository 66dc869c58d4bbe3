package com.obmevan.oauth.vos;

import org.scribe.model.Token;

/**
 * An access token that lives for a given time from its creation.
 */
public class TokenWithExpiry extends Token {

    private final long _expiresAt;

    public TokenWithExpiry(String pToken, String pSecret, long pExpiresInMillis) {
        super(pToken, pSecret);
        _expiresAt = System.currentTimeMillis() + pExpiresInMillis;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= _expiresAt;
    }
}
