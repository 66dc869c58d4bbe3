/*
 * Defines a generic OAuth API client and a default implementation that turns named methods or
 * absolute URLs into signed HTTP calls. Subclasses register named endpoints with method(). Callers
 * go through call(), or through requestTo() followed by execute(). execute() fills endpoint
 * placeholders and attaches parameters, body, headers and timeouts, then signs the request with
 * the current access token and sends it. The access token comes from a Cached holder that either
 * asks a RefreshTokenSupport service for a fresh token or reuses the stored one. Any response that
 * is not successful is raised as OAuthClientException carrying that response.
 */
package com.obmevan.oauth.clients;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;

import com.obmevan.oauth.api.RefreshTokenSupport;
import com.obmevan.oauth.vos.Request;
import com.obmevan.oauth.vos.Response;
import com.obmevan.oauth.vos.TokenWithExpiry;
import com.obmevan.share.utils.data_structures.Cached;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.Value;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public interface Client {

    String getUsername();

    Request requestTo(String pMethodName);

    Object call(String pMethodName, Map<String, ?> pParameters);

    Object call(String pMethodName, Map<String, ?> pParameters, Object pBody);

    Object execute(Request pRequest);

    public static class Default implements Client {

        private static final Logger LOGGER = Logger.getLogger(Client.Default.class.getName());
        /**
         * Token given at construction; the cached supplier either passes it to refreshAccessToken
         * or returns it unchanged.
         */
        private Token _token;
        private OAuthService _service;
        /**
         * The lambda reads _service and _token when it runs, not when this field is initialised,
         * so it sees the values the constructor assigns afterwards. Whether a fresh token is
         * fetched depends only on the service implementing RefreshTokenSupport.
         */
        private final Cached<Token> _accessToken = Cached.Default.make(
                () -> _service instanceof RefreshTokenSupport
                        ? ((RefreshTokenSupport) _service).refreshAccessToken(_token) : _token);
        /**
         * Registered method names in insertion order, so the error text of requestTo lists them in
         * the order subclasses added them.
         */
        private Map<String, Method> _methods = Maps.newLinkedHashMap();
        /**
         * Starts as the shared class logger; execute and the token methods log through this field
         * directly rather than through getLogger.
         */
        private Logger _logger = LOGGER;

        public Default(
                OAuthService pService,
                Token pToken) {
            _token = pToken;
            _service = pService;
        }

        @Override
        public String getUsername() {
            // No user lookup at this level; subclasses that know an identity endpoint override
            // this.
            return null;
        }

        @Override
        public Request requestTo(String pMethodName) {
            if (_methods.containsKey(pMethodName)) {
                Method method = _methods.get(pMethodName);
                return new Request().endpoint(method.endpoint()).verb(method.verb());
            } else if (pMethodName.startsWith("http://") || pMethodName.startsWith("https://")) {
                return new Request().endpoint(pMethodName);
            }
            throw new IllegalArgumentException(
                    "Invalid method name specified for call(). Method name must "
                            + "either be one of " + _methods.keySet() + " or an absolute URL.");
        }

        @Override
        public Object call(String pMethodName, Map<String, ?> pParameters) {
            return call(pMethodName, pParameters, null);
        }

        @Override
        public Object call(String pMethodName, Map<String, ?> pParameters, Object pBody) {
            // Values in pParameters either fill {name} placeholders in the endpoint or become
            // query or body parameters, as execute decides; only the response body is returned.
            return execute(requestTo(pMethodName).parameters(pParameters).body(pBody)).body();
        }

        public void setLogger(Logger pLogger) {
            _logger = pLogger;
        }

        protected Logger getLogger() {
            return _logger;
        }

        protected Token getToken() {
            return _token;
        }

        /**
         * Reads the cached token and refreshes before returning only when it is a TokenWithExpiry
         * that reports expiry; other token types are returned as cached.
         */
        protected Token getAccessToken() {
            Token returnValue = _accessToken.get();
            if (returnValue instanceof TokenWithExpiry
                    && ((TokenWithExpiry) returnValue).isExpired()) {
                _logger.log(FINEST, "Access token has expired, so refreshing");
                return refreshAccessToken();
            }
            return returnValue;
        }

        protected Token refreshAccessToken() {
            _logger.log(FINEST, "Refreshing access token");
            // Relies on invalidate making the following get run the supplier again instead of
            // returning the old token.
            _accessToken.invalidate();
            return _accessToken.get();
        }

        protected OAuthService getService() {
            return _service;
        }

        /**
         * Registering an existing name replaces its entry.
         */
        protected void method(String pName, Verb pVerb, String pEndpoint) {
            _methods.put(pName, new Method(pName, pVerb, pEndpoint));
        }

        @Override
        public Response execute(Request pRequest) {
            String endpoint = pRequest.endpoint();
            Map<String, Object> requestParameters = Maps.newLinkedHashMap();
            for (Map.Entry<String, ?> parameter : pRequest.parameters().entrySet()) {
                if (endpoint.contains("{" + parameter.getKey() + "}")) {
                    endpoint = endpoint.replace("{" + parameter.getKey() + "}",
                            parameter.getValue().toString());
                } else {
                    requestParameters.put(parameter.getKey(), parameter.getValue());
                }
            }
            OAuthRequest oauthRequest = new OAuthRequest(pRequest.verb(), endpoint);
            for (Map.Entry<String, ?> parameter : requestParameters.entrySet()) {
                // Leftover parameters go into the query string for GET and into the form body for
                // every other verb.
                if (pRequest.verb() == Verb.GET) {
                    oauthRequest.addQuerystringParameter(parameter.getKey(),
                            parameter.getValue().toString());
                } else {
                    oauthRequest.addBodyParameter(parameter.getKey(), parameter.getValue().toString());
                }
            }
            // Explicit query parameters are always added to the URL, whatever the verb.
            for (Map.Entry<String, ?> parameter : pRequest.queryParameters().entrySet()) {
                oauthRequest.addQuerystringParameter(parameter.getKey(),
                        parameter.getValue().toString());
            }

            // A byte array is sent as raw payload; any other non-null body is sent as its toString
            // text.
            if (pRequest.body() instanceof byte[]) {
                oauthRequest.addPayload((byte[]) pRequest.body());
            } else if (pRequest.body() != null) {
                String body = pRequest.body().toString();
                oauthRequest.addPayload(body);
                // Without an explicit content type, text that parses as JSON gets
                // application/json; other text gets no Content-Type from here.
                if (pRequest.contentType() == null && JSON.JSON.parse(body).hasValue()) {
                    oauthRequest.addHeader("Content-Type", "application/json");
                }
            }
            // An explicit content type is applied after the payload, so it is set for byte bodies
            // too.
            if (pRequest.contentType() != null) {
                oauthRequest.addHeader("Content-Type", pRequest.contentType());
            }

            for (Map.Entry<String, ?> header : pRequest.headers().entrySet()) {
                oauthRequest.addHeader(header.getKey(), header.getValue().toString());
            }
            if (pRequest.readTimeout() != null) {
                // Durations are cast from long milliseconds to int for the request.
                oauthRequest.setReadTimeout((int) pRequest.readTimeout().toMillis(),
                        TimeUnit.MILLISECONDS);
            }
            if (pRequest.connectTimeout() != null) {
                oauthRequest.setConnectTimeout((int) pRequest.connectTimeout().toMillis(),
                        TimeUnit.MILLISECONDS);
            }

            // Fetched just before signing, so an expired TokenWithExpiry is refreshed before this
            // call is signed.
            Token accessToken = getAccessToken();

            _logger.log(FINE, "Performing call to: {0}", pRequest.endpoint());
            _logger.log(FINER, "Request verb is: {0}", pRequest.verb());
            _logger.log(FINER, "Request body is: {0}", pRequest.body());
            _logger.log(FINER, "Request parameters are: {0}", pRequest.parameters());
            _logger.log(FINER, "Request headers are: {0}", pRequest.headers());
            _logger.log(FINER, "Content-Type is: {0}", pRequest.contentType());
            _logger.log(FINEST, "Signing request with access token");

            _service.signRequest(accessToken, oauthRequest);
            Response response = new Response(oauthRequest.send());
            // Non-successful responses never reach the caller as return values; they are thrown
            // with the response attached.
            if (!response.isSuccessful()) {
                throw new OAuthClientException(response);
            }
            return response;
        }

        /**
         * Name, verb and endpoint registered through method(); requestTo copies the endpoint and
         * verb into a new Request.
         */
        private static final class Method {
            private String _name;
            private Verb _verb;
            private String _endpoint;

            Method(String pName, Verb pVerb, String pEndpoint) {
                _name = pName;
                _verb = pVerb;
                _endpoint = pEndpoint;
            }

            String name() {
                return _name;
            }

            Verb verb() {
                return _verb;
            }

            String endpoint() {
                return _endpoint;
            }
        }
    }

    /**
     * The message is built from the response. With a non-empty status message it reads like [401]
     * Unauthorized: body, otherwise like 401: body. An empty or null body is shown as <empty
     * message>.
     */
    @Value
    static class OAuthClientException extends RuntimeException {

        Response _response;

        OAuthClientException(Response pResponse) {
            super((!Strings.isNullOrEmpty(pResponse.message()) ? "[" + pResponse.code() + "] "
                    + pResponse.message() : pResponse.code())
                    + ": " + (!Strings.isNullOrEmpty(pResponse.body()) ? pResponse.body()
                    : "<empty message>"));
            _response = pResponse;
        }
    }
}
