/*
 * Runs RemoteCredentialsServiceClient and RemoteServiceBuilder against the shared StandIns portal.
 * It covers listing, finding, changing, sharing and deleting logins, fetching access tokens, the
 * error text of failures, and which service the builder makes for an API. start() makes the portal
 * client once for the class. token() builds an OAuthToken from stored JSON so forToken can be
 * given any source. assertFails checks the error text of an APIException.
 */
package com.obmevan.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.oauth.api.VimeoApi20;
import com.obmevan.oauth.remote.Login;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient.APIException;
import com.obmevan.oauth.remote.RemoteServiceBuilder;
import com.obmevan.oauth.vos.TokenWithExpiry;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.standins.StandIns;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.scribe.builder.api.Api;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/** The portal's logins and access tokens, and the services built on them. */
public class RemoteTest {

    private static StandIns _standIns;
    private static RemoteCredentialsServiceClient _portal;

    @BeforeClass
    public static void start() throws Exception {
        _standIns = StandIns.shared();
        _portal = new RemoteCredentialsServiceClient(_standIns.portalUrl(), _standIns.apiKey());
    }

    private static OAuthToken token(String pSource) {
        // Element "t" is an OAuthToken for vimeo-login-1, with the portal's API key as its secret
        // and the given source.
        String stored = "{\"t\":{\"type\":\"OAuthToken\",\"provider\":\"vimeo\",\"token\":\"vimeo-login-1\",\"secret\":\""
                + _standIns.apiKey() + "\",\"source\":\"" + pSource + "\"}}";
        // Read back through the element serializer; each get() throws if parsing or the lookup of
        // "t" comes up empty.
        return new Element.Serializer.Default().mapFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, stored))
                .get().getElement("t", OAuthToken.class).get();
    }

    /**
     * Only APIException is caught; another exception propagates, and no exception reaches fail().
     */
    private static void assertFails(Runnable pCall, String pError) {
        try {
            pCall.run();
            fail();
        } catch (APIException pE) {
            assertEquals(pError, pE.getError());
        }
    }

    @Test
    public void forTokenTakesPortalSourcesOnly() {
        // A source without the "portal:" prefix gives no client.
        assertFalse(RemoteCredentialsServiceClient.forToken(token("vimeo")).isPresent());
        // "portal:" followed by the portal URL gives a client for that URL, shown working by a
        // login lookup.
        RemoteCredentialsServiceClient portal = RemoteCredentialsServiceClient.forToken(token("portal:" + _standIns.portalUrl())).get();
        assertEquals("1001", portal.getLoginForToken("vimeo-login-1").get().getRemoteId());
    }

    @Test
    public void loginsAreListedByProviderInAnyCase() {
        // "VIMEO" in capitals still finds the vimeo logins, and no twitter login is among them.
        Set<String> tokens = _portal.getLoginsFor("VIMEO").stream().map(Login::getToken).collect(Collectors.toSet());
        assertTrue(tokens.contains("vimeo-login-1"));
        assertFalse(tokens.contains("twitter-login-1"));
        // The full list holds more logins than vimeo alone, and an unknown token gives an empty
        // result.
        assertTrue(_portal.getLogins().size() > tokens.size());
        assertFalse(_portal.getLoginForToken("nobody").isPresent());
    }

    @Test
    public void loginsAreChangedSharedAndDeleted() {
        Login login = _portal.getLoginForToken("twitter-login-1").get();
        Login changes = new Login(login);
        changes.setLabel("Renamed");
        changes.setShared(true);
        // updateLogin returns the login as sent, and the reread below shows the label and sharing
        // were both stored.
        assertEquals("Renamed", _portal.updateLogin(changes).getLabel());
        Login stored = _portal.getLoginForToken("twitter-login-1").get();
        assertEquals("Renamed", stored.getLabel());
        assertTrue(stored.isShared());
        // unshareLogin and shareLogin return true, and each change shows on a fresh lookup.
        assertTrue(_portal.unshareLogin(stored));
        assertFalse(_portal.getLoginForToken("twitter-login-1").get().isShared());
        assertTrue(_portal.shareLogin(stored));
        assertTrue(_portal.getLoginForToken("twitter-login-1").get().isShared());
        changes.setLabel(null);
        // A null label comes back null from updateLogin, but the portal stores and returns it as
        // "".
        assertNull(_portal.updateLogin(changes).getLabel());
        assertEquals("", _portal.getLoginForToken("twitter-login-1").get().getLabel());

        // Updating a login whose token the portal doesn't know fails with this error text.
        assertFails(() -> _portal.updateLogin(new Login("0", "vimeo", "x", "nobody", false)), "Invalid login supplied");
        // Deleting takes google-login-1 out of the shared portal data, as the lookup after it
        // shows.
        assertTrue(_portal.deleteLogin(_portal.getLoginForToken("google-login-1").get()));
        assertFalse(_portal.getLoginForToken("google-login-1").isPresent());
    }

    @Test
    public void failuresBecomeAPIExceptions() {
        // A wrong API key, a URL with no portal behind it, and Echo's HTML answer each map to
        // their own error text; the last quotes the unparseable body.
        assertFails(() -> new RemoteCredentialsServiceClient(_standIns.portalUrl(), "wrong").getLogins(), "Invalid API key");
        assertFails(() -> new RemoteCredentialsServiceClient(_standIns.portalUrl() + "/other", "k").getLogins(), "Not Found");
        assertFails(() -> new RemoteCredentialsServiceClient(Echo.url() + "/html", "k").getLogins(), "Unparseable data: \"<html>\"");
    }

    @Test
    public void accessTokensComeFromThePortal() {
        // A token just fetched isn't expired, and the portal log shows its token request answered
        // with 200.
        TokenWithExpiry token = _portal.getAccessTokenForToken("vimeo-login-1");
        assertFalse(token.isExpired());
        assertTrue(_standIns.requests().stream().anyMatch(pRequest -> pRequest.endsWith("/vimeo-login-1/token 200")));
        // A token the portal doesn't know fails with "Unknown login".
        assertFails(() -> _portal.getAccessTokenForToken("nobody"), "Unknown login");
    }

    @Test
    public void builderChoosesTheServiceByOAuthVersion() {
        // TwitterApi, an OAuth 1.0a API, gives the 1.0a service.
        assertTrue(new RemoteServiceBuilder(_portal).provider(TwitterApi.class).build()
                instanceof RemoteServiceBuilder.RemoteOAuthService10a);
        // A 2.0 API gives the 2.0 service even when an API key is set, and its refreshAccessToken
        // returns a TokenWithExpiry.
        OAuthService service = new RemoteServiceBuilder(_portal).provider(VimeoApi20.class).apiKey("ignored").build();
        Token accessToken = ((RemoteServiceBuilder.RemoteOAuthService20) service).refreshAccessToken(new Token("vimeo-login-1", ""));
        assertTrue(accessToken instanceof TokenWithExpiry);
        try {
            // An Api that is neither kind makes build() throw IllegalArgumentException.
            new RemoteServiceBuilder(_portal).provider(new Api() {
                @Override
                public OAuthService createService(OAuthConfig pConfig) {
                    return null;
                }
            }).build();
            fail();
        } catch (IllegalArgumentException pE) {
            assertTrue(pE.getMessage().startsWith("Unsupported API"));
        }
    }
}
