/*
 * Lets an OAuth service exchange a stored token for a fresh access token.
 */
package com.obmevan.oauth.api;

import org.scribe.model.Token;

public interface RefreshTokenSupport {

  Token refreshAccessToken(Token pToken);
}
