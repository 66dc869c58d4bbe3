/*
 * Builds Scribe OAuth services for APIs whose credentials are held by the portal. It keeps a given
 * Api instance and discards the callback, key, secret, scope and signature settings, keeping only
 * the debug stream. build picks the service by API version and gives it random 32-character key
 * and secret values. For OAuth 2.0 the service refreshes tokens through the portal client; OAuth
 * 1.0a gets a plain Scribe service. provider must be called before build, or _api is null and
 * build throws NullPointerException.
 */
package com.obmevan.oauth.remote;

import com.obmevan.oauth.api.RefreshTokenSupport;
import com.obmevan.oauth.vos.TokenWithExpiry;

import java.io.OutputStream;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.model.SignatureType;
import org.scribe.model.Token;
import org.scribe.oauth.OAuth10aServiceImpl;
import org.scribe.oauth.OAuth20ServiceImpl;
import org.scribe.oauth.OAuthService;

import static com.obmevan.cattura_commons.utilities.StringUtilities.createRandomString;

/** Should be quite similar to the {@linkplain org.scribe.builder.ServiceBuilder base ServiceBuilder} class,
 * however it uses an existing {@linkplain Api} subclass instead of creating a new one.
 */
public class RemoteServiceBuilder extends ServiceBuilder {

    private final RemoteCredentialsServiceClient _portalClient;
    private Api _api;
    private OutputStream _debugStream;
    /**
     * Both stay null: the callback and scope setters discard their arguments, so every built
     * config gets null for them.
     */
    private String _callback, _scope;
    private SignatureType _signatureType = SignatureType.Header;

    public RemoteServiceBuilder(RemoteCredentialsServiceClient portalClient) {
        _portalClient = portalClient;
    }

    @Override
    public OAuthService build() {
        // Each build makes a fresh random key and secret, so two services built from this builder
        // never share them.
        if (_api instanceof DefaultApi10a) {
            return new RemoteOAuthService10a((DefaultApi10a) _api, new OAuthConfig(
                    createRandomString(32), createRandomString(32), _callback, _signatureType, _scope, _debugStream));
        }
        if (_api instanceof DefaultApi20) {
            return new RemoteOAuthService20(_portalClient, (DefaultApi20) _api, new OAuthConfig(
                    createRandomString(32), createRandomString(32), _callback, _signatureType, _scope, _debugStream));
        }
        // Reached for any Api that extends neither DefaultApi10a nor DefaultApi20.
        throw new IllegalArgumentException("Unsupported API: " + _api.getClass().getName());
    }

    @Override
    public ServiceBuilder provider(Class<? extends Api> apiClass) {
        try {
            // Needs a public no-argument constructor; either reflection failure is rethrown as
            // RuntimeException with the class named.
            provider(apiClass.newInstance());
        } catch (InstantiationException ex) {
            throw new RuntimeException("Failed to create instance of API class " + apiClass, ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException("Failed to create instance of API class " + apiClass, ex);
        }
        return this;
    }

    @Override
    public ServiceBuilder provider(Api api) {
        _api = api;
        return this;
    }

    @Override
    // We need to "ignore" these because they don't really mean anything
    public ServiceBuilder callback(String callback) {
        return this;
    }

    @Override
    public ServiceBuilder apiKey(String apiKey) {
        return this;
    }

    @Override
    public ServiceBuilder apiSecret(String apiSecret) {
        return this;
    }

    @Override
    public ServiceBuilder scope(String scope) {
        return this;
    }

    @Override
    public ServiceBuilder signatureType(SignatureType type) {
        return this;
    }

    @Override
    public ServiceBuilder debugStream(OutputStream stream) {
        // The only setting that carries into the built config.
        _debugStream = stream;
        return this;
    }

    /** Placeholder service for OAuth 1.0a APIs.
     */
    public static class RemoteOAuthService10a extends OAuth10aServiceImpl {

        RemoteOAuthService10a(DefaultApi10a api, OAuthConfig config) {
            super(api, config);
        }

    }

    /**
     * An OAuth 2.0 service that gets access tokens by asking the portal instead of contacting the
     * provider.
     */
    public static class RemoteOAuthService20 extends OAuth20ServiceImpl implements RefreshTokenSupport {

        private final RemoteCredentialsServiceClient _portalClient;
        private final OAuthConfig _config;

        RemoteOAuthService20(RemoteCredentialsServiceClient portalClient, DefaultApi20 api, OAuthConfig config) {
            super(api, config);
            _portalClient = portalClient;
            _config = config;
        }

        @Override
        public TokenWithExpiry refreshAccessToken(Token token) {
            TokenWithExpiry accessToken = _portalClient.getAccessTokenForToken(token.getToken());
            _config.log("Exchanging portal token for access token");
            return accessToken;
        }

    }

}
