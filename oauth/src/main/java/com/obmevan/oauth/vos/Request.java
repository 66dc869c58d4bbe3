package com.obmevan.oauth.vos;

import com.google.common.collect.Maps;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.scribe.model.Verb;

/**
 * A call to make through a Client. Each property is read by its name and set by its name with
 * one argument, and setting returns the request. Maps are empty, and the other properties but
 * verb (GET) are null, until set.
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true, prefix = "_")
public class Request {

    private String _endpoint;
    private Verb _verb = Verb.GET;
    private Map<String, ?> _parameters = Collections.emptyMap();
    private Map<String, ?> _queryParameters = Collections.emptyMap();
    private Object _body;
    private String _contentType;
    private final Map<String, String> _headers = Maps.newLinkedHashMap();
    private Duration _readTimeout;
    private Duration _connectTimeout;

    public Request header(String pName, String pValue) {
        _headers.put(pName, pValue);
        return this;
    }
}
