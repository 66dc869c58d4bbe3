/*
 * Client for Twitter's v1.1 API that registers a credentials check and a status post, reads the
 * screen name from the credentials response and posts status text.
 */
package com.obmevan.oauth.clients;

import com.obmevan.cattura_commons.vos.wrappers.MapWrapper;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;

import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class TwitterClient extends Client.Default {

    public TwitterClient(OAuthService pService,
                         Token pToken) {
        super(pService, pToken);

        method("account/verify_credentials", Verb.GET,
                "https://api.twitter.com/1.1/account/verify_credentials.json");
        method("statuses/update", Verb.POST, "https://api.twitter.com/1.1/statuses/update.json");
    }

    @Override
    public String getUsername() {
        MapWrapper returnValue = MapWrapper.fromJSON(
                call("account/verify_credentials", Collections.EMPTY_MAP).toString());
        return (String) returnValue.get("screen_name");
    }

    public void updateStatus(String pStatus) {
        // statuses/update is registered as POST, so execute sends status as a form body parameter
        // rather than in the query string.
        call("statuses/update", ImmutableMap.<String, String>builder().put("status", pStatus).build());
    }
}
