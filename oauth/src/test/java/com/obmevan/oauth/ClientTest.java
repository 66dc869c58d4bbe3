/*
 * Runs the clients against the shared StandIns portal and the local Echo server. Each test builds
 * a portal-backed OAuth service, wraps it in a client with a login token and makes calls. It then
 * checks the answers, the last request Echo recorded, or how many token requests the portal logged
 * for a login. The portal client is made once for the class in start(). The request log is shared
 * by every test, so counts are compared against a value read just before.
 */
package com.obmevan.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.oauth.api.VimeoApi20;
import com.obmevan.oauth.clients.Client;
import com.obmevan.oauth.clients.GoogleClient;
import com.obmevan.oauth.clients.TwitterClient;
import com.obmevan.oauth.clients.VimeoClient;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.oauth.remote.RemoteServiceBuilder;
import com.obmevan.oauth.vos.Request;
import com.obmevan.standins.StandIns;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/** The clients, signed with access tokens from the portal stand-in. */
public class ClientTest {

    private static StandIns _standIns;
    private static RemoteCredentialsServiceClient _portal;

    @BeforeClass
    public static void start() throws Exception {
        _standIns = StandIns.shared();
        _portal = new RemoteCredentialsServiceClient(_standIns.portalUrl(), _standIns.apiKey());
    }

    /** A portal-backed OAuth 2.0 service; any 2.0 API signs with the portal's access token. */
    private static OAuthService service() {
        // VimeoApi20 only picks the OAuth 2.0 service kind; the tests reach Echo or other hosts by
        // giving full endpoint URLs.
        return new RemoteServiceBuilder(_portal).provider(VimeoApi20.class).build();
    }

    private static long tokenRequests(String pLogin) {
        // Counts log entries whose text holds "/login/<token>/token", that is, access-token
        // fetches for that login.
        return _standIns.requests().stream().filter(pRequest -> pRequest.contains("/login/" + pLogin + "/token")).count();
    }

    @Test
    public void requestToTakesRegisteredNamesAndAbsoluteUrlsOnly() {
        VimeoClient client = new VimeoClient(service(), new Token("vimeo-login-1", ""));
        // A bare name is looked up among the client's registered endpoints ("me" maps to Vimeo's
        // /me), while a full URL is kept unchanged.
        assertEquals("https://api.vimeo.com/me", client.requestTo("me").endpoint());
        assertEquals("http://x/y", client.requestTo("http://x/y").endpoint());
        try {
            client.requestTo("you");
            fail();
        } catch (IllegalArgumentException pE) {
            // An unknown name throws, and the message lists the registered names in brackets.
            assertTrue(pE.getMessage().contains("[me]"));
        }
    }

    @Test
    public void executeFillsPlaceholdersAndSendsTheRestInQueryOrBody() {
        Client client = new Client.Default(service(), new Token("vimeo-login-1", ""));
        client.execute(new Request().endpoint(Echo.url() + "/users/{id}").parameters(ImmutableMap.of("id", 7, "q", "x")));
        // GET: "{id}" is filled with 7, the leftover "q" goes to the query with the access token
        // after it, and no content type or body is sent. Echo therefore records "null " at the
        // end.
        assertTrue(Echo._last, Echo._last.matches("GET /users/7\\?q=x&access_token=\\S+ null $"));
        client.execute(new Request().endpoint(Echo.url() + "/users/{id}").verb(Verb.POST)
                .parameters(ImmutableMap.of("id", 7, "q", "x")).header("X-Test", "1"));
        // POST: the same placeholder fill, but the leftover "q" is form-encoded into the body with
        // a form content type, and only the access token stays in the query.
        assertTrue(Echo._last, Echo._last.matches("POST /users/7\\?access_token=\\S+ application/x-www-form-urlencoded q=x"));
        client.execute(new Request().endpoint(Echo.url() + "/json").verb(Verb.PUT).body("[1]"));
        // A body with no content type set is sent as application/json.
        assertTrue(Echo._last, Echo._last.endsWith(" application/json [1]"));
        client.execute(new Request().endpoint(Echo.url() + "/text").verb(Verb.PUT).body("[1]").contentType("text/plain"));
        // An explicit content type replaces the JSON default.
        assertTrue(Echo._last, Echo._last.endsWith(" text/plain [1]"));
    }

    @Test
    public void unsuccessfulAnswerBecomesOAuthClientException() {
        Client client = new Client.Default(service(), new Token("vimeo-login-1", ""));
        try {
            client.execute(new Request().endpoint(Echo.url() + "/missing"));
            fail();
        } catch (RuntimeException pE) {
            // Echo answers /missing with 404 and "no such thing", and the message joins the code,
            // status text and body.
            assertEquals("[404] Not Found: no such thing", pE.getMessage());
        }
    }

    @Test
    public void accessTokenIsKeptUntilItExpires() throws Exception {
        Client client = new Client.Default(service(), new Token("vimeo-login-1", ""));
        long before = tokenRequests("vimeo-login-1");
        client.execute(client.requestTo("https://api.vimeo.com/me"));
        client.execute(client.requestTo("https://api.vimeo.com/me"));
        // Two calls on one client cost one token fetch, so the access token is kept between calls.
        assertEquals(before + 1, tokenRequests("vimeo-login-1"));

        // The portal gives vimeo-login-2's access tokens one second.
        Client shortLived = new Client.Default(service(), new Token("vimeo-login-2", ""));
        before = tokenRequests("vimeo-login-2");
        shortLived.execute(shortLived.requestTo("https://api.vimeo.com/me"));
        // 1100 ms is just past the one-second lifetime, so the kept token reports expired and the
        // next call fetches a new one, giving two fetches in all.
        Thread.sleep(1100);
        shortLived.execute(shortLived.requestTo("https://api.vimeo.com/me"));
        assertEquals(before + 2, tokenRequests("vimeo-login-2"));
    }

    @Test
    public void vimeoClientReadsTheUserFromOneCall() {
        VimeoClient client = new VimeoClient(service(), new Token("vimeo-login-1", ""));
        // The expected ID and name are those the StandIns data holds for vimeo-login-1.
        assertEquals("1001", client.getUserID());
        assertEquals("Studio Channel", client.getUsername());
        try {
            client.call(Echo.url() + "/error", Collections.emptyMap());
            fail();
        } catch (VimeoClient.VimeoException pE) {
            // Echo's /error answers 200 with a JSON "error" field, and VimeoClient still throws
            // VimeoException carrying that text.
            assertEquals("bad video", pE.getMessage());
        }
    }

    @Test
    public void twitterClientSignsWithTheLoginToken() {
        TwitterClient client = new TwitterClient(new RemoteServiceBuilder(_portal).provider(TwitterApi.class).build(),
                new Token("twitter-login-1", ""));
        // TwitterApi gives an OAuth 1.0a service, signed with the portal's token for
        // twitter-login-1.
        assertEquals("studio_news", client.getUsername());
        client.updateStatus("Hello & welcome");
        // The portal log must show the status update answered with 200, even with "&" in the
        // status text.
        assertTrue(_standIns.requests().contains("api.twitter.com POST /1.1/statuses/update.json 200"));
    }

    @Test
    public void googleClientRefreshesOnceWhenACallFails() {
        GoogleClient client = new GoogleClient(service(), new Token("google-login-1", ""));
        assertEquals("Studio Drive", client.getUsername());
        // Revoking leaves the client holding an access token the servers no longer accept.
        _standIns.revokeAccessTokens();
        long before = tokenRequests("google-login-1");
        assertEquals("3001", client.getUserId());
        // The failing call triggers exactly one more token fetch, and the retried call still
        // returns the right ID.
        assertEquals(before + 1, tokenRequests("google-login-1"));
    }
}
