/*
 * Wraps a scribe response, reading the body once in the constructor and keeping it, while success,
 * code, message and headers are asked of the wrapped response on each call.
 */
package com.obmevan.oauth.vos;

import java.util.Optional;

/**
 * A received answer; its body is read once, when it arrives.
 */
public class Response {

    private final org.scribe.model.Response _response;
    private final String _body;

    public Response(org.scribe.model.Response pResponse) {
        _response = pResponse;
        // body() returns this kept string, so callers can read it as often as they like.
        _body = pResponse.getBody();
    }

    public boolean isSuccessful() {
        return _response.isSuccessful();
    }

    public int code() {
        return _response.getCode();
    }

    public String message() {
        return _response.getMessage();
    }

    public String body() {
        return _body;
    }

    /**
     * A missing header becomes an empty Optional instead of a null.
     */
    public Optional<String> header(String pName) {
        return Optional.ofNullable(_response.getHeader(pName));
    }
}
