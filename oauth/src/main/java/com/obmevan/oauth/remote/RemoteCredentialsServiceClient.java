/*
 * Talks to a portal's JSON HTTP API that stores OAuth logins. It lists, looks up, updates, shares,
 * unshares and deletes logins, and trades a login token for an access token. Every call goes
 * through doAPICall. That method builds the URL, adds the API key, waits for the response and
 * parses it. It throws APIException on transport failure, an unparseable body, or a "fail" status.
 * Login records from responses are built by returnLogin. forToken creates a client from a token
 * whose source carries the portal address.
 */
package com.obmevan.oauth.remote;

import com.obmevan.cattura_commons.utilities.io.HTTP;
import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.oauth.vos.TokenWithExpiry;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.data_structures.Tuple;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Optional.of;
import static com.google.common.collect.Maps.newLinkedHashMap;
import static com.google.common.collect.Sets.newHashSet;
import static java.util.Collections.unmodifiableSet;

public class RemoteCredentialsServiceClient {

    private static final Logger LOGGER = Logger.getLogger(RemoteCredentialsServiceClient.class.getName());
    
    /**
     * A token source of "portal:" followed by a base URL makes forToken use that URL as the
     * endpoint.
     */
    public static final String PORTAL_SOURCE_PREFIX = "portal:";

    private static final class Keys {

        /**
         * Field names read from response JSON and sent as request form fields.
         */
        public static final String STATUS = "stat",
                ERROR = "err",
                OAUTH = "oauth",
                OAUTHS = "oauths",
                ID = "id",
                LABEL = "label",
                TOKEN = "token",
                LOGINS = "logins",
                REMOTE_ID = "remote_id",
                SHARED = "shared",
                PROVIDER = "provider",
                NAME = "name";

    }

    private static final class Status {

        /**
         * doAPICall compares only against FAIL; OK is not checked.
         */
        public static final String OK = "ok", FAIL = "fail";

    }
    private static final String API_PREFIX = "/api/";

    private static final class Methods {

        /**
         * Paths placed after API_PREFIX, with %s filled by a login token; GET_TOKEN with token
         * "abc" becomes "login/abc/token".
         */
        public static final String GET = "login",
                GET_LOGIN = "login/%s",
                GET_TOKEN = "login/%s/token",
                SHARE_LOGIN = "login/%s/share",
                UNSHARE_LOGIN = "login/%s/unshare",
                DELETE_LOGIN = "login/%s/delete";

    }
    /**
     * The endpoint is joined directly with "/api/", so it is used as given, with no slash
     * handling.
     */
    private String _endpoint, _apiKey;
    private final HTTP _http = new HTTP.Default();
    private Logger _logger = LOGGER;

    /**
     * The API key may be null or empty, in which case no "token" value is sent.
     */
    public RemoteCredentialsServiceClient(String url, String apiKey) {
        _endpoint = url;
        _apiKey = apiKey;
    }

    /**
     * A null source counts as empty and gives absent. The token's secret becomes the API key for
     * every call the client makes.
     */
    public static Optional<RemoteCredentialsServiceClient> forToken(OAuthToken token) {
        String source = firstNonNull(token.getSource(), "");
        if (source.startsWith(PORTAL_SOURCE_PREFIX)) {
            String portalUrl = source.substring(PORTAL_SOURCE_PREFIX.length());
            return of(new RemoteCredentialsServiceClient(portalUrl, token.getSecret()));
        }
        return absent();
    }

    /**
     * Converts each value under "logins" into a Login. Records equal in all fields collapse into
     * one, and the caller gets an unmodifiable set.
     */
    public Set<Login> getLogins() {
        Set<Login> creds = newHashSet();
        DataStructure data = doAPICall("get", Methods.GET).first();
        for (DataStructure child : data.get(Keys.LOGINS).values()) {
            creds.add(returnLogin(child));
        }
        return unmodifiableSet(creds);
    }

    /**
     * Fetches the full list on every call and keeps logins whose provider name matches ignoring
     * case, so "Google" matches "google".
     */
    public Set<Login> getLoginsFor(String service) {
        Set<Login> credentials = newHashSet();
        for (Login credential : getLogins()) {
            if (credential.getProvider().equalsIgnoreCase(service)) {
                credentials.add(credential);
            }
        }
        return unmodifiableSet(credentials);
    }

    /**
     * Returns absent when the response's "login" value is null, and also on any APIException. That
     * includes network and parse failures, so callers cannot tell "unknown token" from
     * "unreachable portal".
     */
    public Optional<Login> getLoginForToken(String token) {
        try {
            // Uses the GET verb on the same path that updateLogin later POSTs to.
            DataStructure data = doAPICall("get", String.format(Methods.GET_LOGIN, token)).first();
            DataStructure structure = data.get("login");
            if (structure.unwrap() == null) {
                return absent();
            }
            return of(returnLogin(structure));
        } catch (APIException ex) {
            return absent();
        }
    }
    
    public TokenWithExpiry getAccessTokenForToken(String token) {
        return fetchAccessTokenForToken(token);
    }

    /**
     * The login is fetched first so an unknown token fails before the update is posted. The
     * returned object is the freshly fetched login with only label and shared overwritten from the
     * changes, and shared is sent as 1 or 0. A null label is sent as an empty one.
     */
    public Login updateLogin(Login changes) {
        Login login = getLoginForToken(changes.getToken()).orNull();
        if (login == null) {
            throw new APIException("Invalid login supplied", "Invalid login supplied", null);
        }
        // Posts to the same path that the lookup above read from.
        Tuple.TwoTuple<DataStructure, HTTP.Request> retval = doAPICall("post",
                String.format(Methods.GET_LOGIN, changes.getToken()),
                ImmutableMap.builder()
                .put(Keys.LABEL, Strings.nullToEmpty(changes.getLabel()))
                .put(Keys.SHARED, changes.isShared() ? 1 : 0)
                .build());
        // The server's boolean "result" decides success; on false, the "err" text and the request
        // go into the exception.
        if (retval.first().get("result").toBoolean().getVal()) {
            login.setLabel(changes.getLabel());
            login.setShared(changes.isShared());
            return login;
        } else {
            throw new APIException("Error updating login [" + changes.getToken() + "]",
                    retval.first().get(Keys.ERROR).toString(), retval.second());
        }
    }

    /**
     * The passed login is marked shared only when the server reports a true result. Errors from
     * doAPICall propagate as APIException.
     */
    public boolean shareLogin(Login login) {
        DataStructure retval = doAPICall("get", String.format(Methods.SHARE_LOGIN, login.getToken())).first();
        if (retval.get("result").toBoolean().getVal()) {
            login.setShared(true);
            return true;
        }
        return false;
    }

    /**
     * Same as shareLogin, but clears the flag on the passed login when the result is true.
     */
    public boolean unshareLogin(Login login) {
        DataStructure retval = doAPICall("get", String.format(Methods.UNSHARE_LOGIN, login.getToken())).first();
        if (retval.get("result").toBoolean().getVal()) {
            login.setShared(false);
            return true;
        }
        return false;
    }

    /**
     * Returns the server's result without changing the passed login.
     */
    public boolean deleteLogin(Login login) {
        return doAPICall("get", String.format(Methods.DELETE_LOGIN, login.getToken())).first().get("result").toBoolean().getVal();
    }

    public void setLogger(Logger logger) {
        _logger = logger;
    }

    private TokenWithExpiry fetchAccessTokenForToken(String token) {
        DataStructure result = doAPICall("get", String.format(Methods.GET_TOKEN, token), Collections.<Object,Object>emptyMap()).first();
        // "expires" is multiplied by 1000, so 3600 in the response becomes 3600000. The second
        // TokenWithExpiry argument is always empty.
        return new TokenWithExpiry(result.get("token").toString(), "", result.get("expires").toLong().getVal() * 1000);
    }

    private Tuple.TwoTuple<DataStructure, HTTP.Request> doAPICall(String verb, String method) {
        return doAPICall(verb, method, Collections.EMPTY_MAP);
    }

    /**
     * verb is the HTTP method name and method is the path after API_PREFIX. Extra parameters are
     * sent as request data after the API key.
     */
    private Tuple.TwoTuple<DataStructure, HTTP.Request> doAPICall(String verb, String method, Map<Object, Object> extraParameters) {
        String fullEndpoint = _endpoint + API_PREFIX + method;
        // A linked map keeps "token" first. An extra parameter also named "token" would replace
        // the key in the body but not in the query string.
        Map<String, Object> parameters = newLinkedHashMap();
        if (!Strings.isNullOrEmpty(_apiKey)) {
            parameters.put("token", _apiKey);
            // The key goes both into the query string and into the request data.
            fullEndpoint += "?token=" + _apiKey;
        }
        for (Map.Entry<Object, Object> entry : extraParameters.entrySet()) {
            parameters.put(entry.getKey().toString(), entry.getValue());
        }

        _logger.log(Level.FINE, "Performing API call: {0} {1}", new Object[] { verb, method });
        // Only the extra parameters are logged, so the API key does not appear in this log line.
        _logger.log(Level.FINER, "API call parameters: {0}", new Object[] { extraParameters });
        
        HTTP.Request request;
        String responseBody;

        try {
            // get() blocks until the request completes; there is no timeout here.
            request = _http.request(fullEndpoint)
                .verb(verb)
                .data(parameters)
                .execute()
                .asFuture()
                .get();
            responseBody = request.responseAsString();
        } catch (Exception ex) {
            // Every failure here, interruption included, is wrapped; the cause's message becomes
            // the error text.
            throw new APIException(ex);
        }
        _logger.log(Level.FINEST, "API response: {0}", new Object[] { responseBody });

        Either<?> parsedData = JSON.JSON.parse(responseBody);

        // The HTTP status is checked only when parsing failed. An error status with a valid JSON
        // body falls through to the "stat" check below.
        if (parsedData.hasError()) {
            if (request.status() >= 400) {
                // Server barfed, communicate exactly what it said
                throw new APIException("API call to " + method + " threw error code " + request.status() + ": " + request.statusText(),
                        request.statusText(), request);
            }
            throw new APIException("Unparseable data: \"" + responseBody + "\"", request, parsedData.getException());
        }

        DataStructure struct = DataStructure.create(parsedData.getVal());
        // A missing or non-string "stat" is treated as failure. Any value other than "fail"
        // passes, not just "ok".
        String status = struct.get(Keys.STATUS).to(String.class).or(Status.FAIL);
        if (status.equals(Status.FAIL)) {
            throw new APIException("API call to " + method + " returned failure: " + struct.get(Keys.ERROR).toString(),
                    struct.get(Keys.ERROR).toString(), request);
        }
        // The request is returned with the data so callers can attach it to their own exceptions.
        return Tuple.TwoTuple.make(struct, request);
    }

    /**
     * Unchecked error for portal calls. It carries a short error text and, when one exists, the
     * HTTP request that produced it.
     */
    public static class APIException extends RuntimeException {

        private final String _error;
        private HTTP.Request _request;

        /**
         * Used for transport failures; no request is attached.
         */
        APIException(Throwable cause) {
            super(cause);
            _error = cause.getMessage();
        }

        APIException(String message, String error, HTTP.Request request) {
            super(message);
            _error = error;
            _request = request;
        }

        /**
         * Used for parse failures; the error text is the full message.
         */
        APIException(String message, HTTP.Request request, Throwable cause) {
            super(message, cause);
            _error = message;
            _request = request;
        }

        public String getError() {
            return _error;
        }

        public Optional<HTTP.Request> getRequest() {
            return fromNullable(_request);
        }

    }

    /**
     * Remote id, label and token become null when missing. The provider name comes from the nested
     * "provider"."name" value, and shared from a boolean conversion.
     */
    private static Login returnLogin(DataStructure structure) {
        return new Login(structure.get(Keys.REMOTE_ID).to(String.class).orNull(),
                structure.get(Keys.PROVIDER).get(Keys.NAME).toString(),
                structure.get(Keys.LABEL).to(String.class).orNull(),
                structure.get(Keys.TOKEN).to(String.class).orNull(),
                structure.get(Keys.SHARED).toBoolean().getVal());
    }

}
