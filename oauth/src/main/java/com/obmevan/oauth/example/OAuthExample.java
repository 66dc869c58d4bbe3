package com.obmevan.oauth.example;

import com.obmevan.oauth.api.VimeoApi20;
import com.obmevan.oauth.clients.GoogleClient;
import com.obmevan.oauth.clients.TwitterClient;
import com.obmevan.oauth.clients.VimeoClient;
import com.obmevan.oauth.remote.Login;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.oauth.remote.RemoteServiceBuilder;
import com.obmevan.oauth.vos.TokenWithExpiry;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * The library's example: manages the logins of a credentials portal, trades a login token for an
 * access token, and asks the Vimeo, Twitter and Google clients who the user is.
 * <p>
 * Arguments: portal URL, portal API key, the tokens of a vimeo, a twitter and a google login, the
 * token of a login to delete, and a status to post.
 */
public class OAuthExample {

    public static void main(String[] pArgs) {
        RemoteCredentialsServiceClient portal = new RemoteCredentialsServiceClient(pArgs[0], pArgs[1]);
        System.out.println("Logins: " + portal.getLogins());
        System.out.println("Vimeo logins: " + portal.getLoginsFor("Vimeo"));
        Login login = portal.getLoginForToken(pArgs[2]).get();
        System.out.println("Login for " + pArgs[2] + ": " + login);

        Login changes = new Login(login);
        changes.setLabel(login.getLabel() + " (changed)");
        System.out.println("Changed: " + portal.updateLogin(changes));
        System.out.println("Shared: " + portal.shareLogin(login) + ", " + login);
        System.out.println("Unshared: " + portal.unshareLogin(login) + ", " + login);
        System.out.println("Deleted " + pArgs[5] + ": "
                + portal.deleteLogin(new Login(null, null, null, pArgs[5], false)));

        OAuthService vimeoService = new RemoteServiceBuilder(portal).provider(VimeoApi20.class).build();
        TokenWithExpiry accessToken = ((RemoteServiceBuilder.RemoteOAuthService20) vimeoService)
                .refreshAccessToken(new Token(pArgs[2], ""));
        System.out.println("Access token for " + pArgs[2] + ": " + accessToken.getToken());

        VimeoClient vimeo = new VimeoClient(vimeoService, new Token(pArgs[2], ""));
        System.out.println("Vimeo user: " + vimeo.getUsername() + ", id " + vimeo.getUserID());

        TwitterClient twitter = new TwitterClient(
                new RemoteServiceBuilder(portal).provider(TwitterApi.class).build(), new Token(pArgs[3], ""));
        System.out.println("Twitter user: " + twitter.getUsername());
        twitter.updateStatus(pArgs[6]);
        System.out.println("Posted status: " + pArgs[6]);

        GoogleClient google = new GoogleClient(
                new RemoteServiceBuilder(portal).provider(new GoogleApi20()).build(), new Token(pArgs[4], ""));
        System.out.println("Google user: " + google.getUsername() + ", id " + google.getUserId());
    }

    /** Google's OAuth 2.0 endpoints; the portal gives the tokens, so they are not called. */
    private static class GoogleApi20 extends DefaultApi20 {

        @Override
        public String getAccessTokenEndpoint() {
            return "https://accounts.google.com/o/oauth2/token";
        }

        @Override
        public String getAuthorizationUrl(OAuthConfig pConfig) {
            return "https://accounts.google.com/o/oauth2/auth?client_id=" + pConfig.getApiKey();
        }
    }
}
