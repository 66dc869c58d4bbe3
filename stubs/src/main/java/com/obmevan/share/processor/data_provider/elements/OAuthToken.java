/*
 * Stand-in for the plug-in host's OAuth token element: a provider's token and secret, and the
 * source that issued them (such as "portal:<url>").
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import lombok.Getter;

@Getter
public class OAuthToken implements Element {

    private String _provider;
    private String _token;
    private String _secret;
    private String _source;

    private OAuthToken() {
    }

    public OAuthToken(String pProvider) {
        _provider = pProvider;
    }
}
