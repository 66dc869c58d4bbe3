/*
 * Supplies the two Vimeo OAuth 2.0 URLs that the scribe DefaultApi20 base asks for: a fixed token
 * endpoint, and an authorization URL filled from the config's API key and callback.
 */
package com.obmevan.oauth.api;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.utils.OAuthEncoder;

/**
 * Vimeo's OAuth 2.0 endpoints.
 */
public class VimeoApi20 extends DefaultApi20 {

    private static final String AUTHORIZE_URL =
            "https://api.vimeo.com/oauth/authorize?response_type=code&client_id=%s&redirect_uri=%s";

    @Override
    public String getAccessTokenEndpoint() {
        return "https://api.vimeo.com/oauth/access_token";
    }

    @Override
    public String getAuthorizationUrl(OAuthConfig pConfig) {
        // The API key goes in as is, but the callback is URL-encoded so its ":" and "/" stay
        // inside the redirect_uri query value.
        return String.format(AUTHORIZE_URL, pConfig.getApiKey(), OAuthEncoder.encode(pConfig.getCallback()));
    }
}
