/*
 * Holds one stored remote login: its remote id, provider, token, and a label and shared flag that
 * can be changed. Lombok equality and hash code cover all five fields, including the two settable
 * ones.
 */
package com.obmevan.oauth.remote;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Setter;

@Data @AllArgsConstructor
public class Login {

    private final String _remoteId;
    
    private final String _provider;
    
    @Setter private String _label;
    
    private final String _token;

    @Setter private boolean _shared;

    /** Creates a copy of the given login. */
    public Login(Login login) {
        _remoteId = login.getRemoteId();
        _provider = login.getProvider();
        _label = login.getLabel();
        _token = login.getToken();
        _shared = login.isShared();
    }
    
}
