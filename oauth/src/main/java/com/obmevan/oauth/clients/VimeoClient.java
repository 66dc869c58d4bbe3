/*
 * Client for the Vimeo API that registers methods as paths under the API root. It parses every
 * two-argument call result as JSON and turns an error field into VimeoException. User name and id
 * come from one memoized me request shared by getUsername and getUserID. Loading the class also
 * registers mp4 in jodd's global MIME type table.
 */
package com.obmevan.oauth.clients;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import jodd.util.MimeTypes;

import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class VimeoClient extends Client.Default {

    private static final String USERS_URI = "/users/";
    private Logger _logger = Logger.getLogger(VimeoClient.class.getName());

    public enum Privacy {
        ANYBODY, NOBODY, CONTACTS, USERS, PASSWORD, DISABLE;
    }

    public enum EmbedPrivacy {
        ANYWHERE, NOWHERE, APPROVED;
    }

    private static final class UserKeys {

        public static final String NAME = "name";
        public static final String URI = "uri";
    }

    /**
     * Guava memoize runs the me call once on first use and reuses the result; if that call throws,
     * nothing is kept and the next access tries again.
     */
    private final Supplier<DataStructure> _userInfo = Suppliers.memoize(
            () -> DataStructure.create(call("me", Collections.EMPTY_MAP)));

    public VimeoClient(OAuthService pService,
                       Token pToken) {
        super(pService, pToken);

        method("me", Verb.GET);
    }

    static {
        MimeTypes.registerMimeType("mp4", "video/mp4");
    }

    protected void method(String pName, Verb pVerb) {
        method(pName, pVerb, "https://api.vimeo.com/" + pName);
    }

    @Override
    public Object call(String pMethodName, Map<String, ?> pParameters) {
        // Only this two-argument overload is changed; the three-argument call inherited from the
        // base class returns the raw body.
        DataStructure returnValue = DataStructure.fromJSON(super.call(pMethodName, pParameters).toString());
        if (returnValue.keys().contains("error")) {
            throw new VimeoException(returnValue.get("error").toString());
        }
        return returnValue.toMap();
    }

    @Override
    public void setLogger(Logger pLogger) {
        _logger = pLogger;
    }

    @Override
    protected Logger getLogger() {
        return _logger;
    }


    public String getUserID() {
        // Strips the /users/ prefix by its length, so a uri of /users/12345 yields 12345.
        return _userInfo.get().get(UserKeys.URI).toString().substring(USERS_URI.length());
    }

    @Override
    public String getUsername() {
        return _userInfo.get().get(UserKeys.NAME).toString();
    }


    public static class VimeoException extends RuntimeException {

        public VimeoException(String pMessage) {
            super(pMessage);
        }
    }
}
