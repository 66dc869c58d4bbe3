/*
 * Client for Google Drive and Google+ profile endpoints that reads the signed-in user's name and
 * id. The constructor registers two GET methods, about and me, whose JSON bodies are parsed into
 * maps. Each lookup retries once after refreshing the access token if the first call raises
 * OAuthClientException; a failure on the retry propagates.
 */
package com.obmevan.oauth.clients;

import com.obmevan.share.utils.json.parsing.JSON;

import java.util.Map;

import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class GoogleClient extends Client.Default {

    public enum Role {
        OWNER, READER, WRITER;
    }

    public enum AccountType {
        USER, GROUP, DOMAIN, ANYONE;
    }

    public static class MimeTypes {

        public static final String FOLDER = "application/vnd.google-apps.folder";
    }

    private final JSON _json = new JSON.Default();


    public GoogleClient(OAuthService pService,
                        Token pToken) {
        super(pService, pToken);

        method("about", Verb.GET, "https://www.googleapis.com/drive/v2/about");
        method("me", Verb.GET, "https://www.googleapis.com/plus/v1/people/me");
    }

    @Override
    public String getUsername() {
        Map<String, Object> returnValue;
        // Any OAuthClientException, not only an expired-token error, triggers the single refresh
        // and retry.
        try {
            returnValue = _json.parse(execute(requestTo("about")).body(),
                    Map.class).getOrRethrow();
        } catch (OAuthClientException pE) {
            refreshAccessToken();
            returnValue = _json.parse(execute(requestTo("about")).body(),
                    Map.class).getOrRethrow();
        }
        // Returns null when the about response has no name key.
        return (String) returnValue.get("name");
    }

    public String getUserId() {
        Map<String, Object> returnValue;
        try {
            returnValue = _json.parse(execute(requestTo("me")).body(),
                    Map.class).getOrRethrow();
        } catch (OAuthClientException pE) {
            refreshAccessToken();
            returnValue = _json.parse(execute(requestTo("me")).body(),
                    Map.class).getOrRethrow();
        }
        return (String) returnValue.get("id");
    }
}
