/*
 * Stand-in for the maker's asynchronous HTTP helper: requests are sent by Apache HttpClient 5 on a
 * background thread, without following redirects.
 */
package com.obmevan.cattura_commons.utilities.io;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;

public interface HTTP {

    Request request(String pUrl);

    class Default implements HTTP {

        private static final CloseableHttpClient CLIENT = HttpClients.custom()
                .useSystemProperties().disableRedirectHandling().build();
        private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(pRunnable -> {
            Thread thread = new Thread(pRunnable, "http-request");
            thread.setDaemon(true);
            return thread;
        });

        @Override
        public Request request(String pUrl) {
            return new Request(pUrl);
        }
    }

    /** A sent request; its future completes with the answered request. */
    interface Execution {

        Future<Request> asFuture();
    }

    final class Request {

        private final String _url;
        private String _verb = "GET";
        private Map<String, ?> _data = Collections.emptyMap();
        private byte[] _body;
        private int _contentLength = -1;
        private Map<String, String> _headers = Collections.emptyMap();
        private boolean _throwExceptionOnError;
        private volatile HttpUriRequestBase _inFlight;
        private int _status;
        private String _statusText;
        private String _response;
        private final Map<String, String> _responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        private Request(String pUrl) {
            _url = pUrl;
        }

        public Request verb(String pVerb) {
            _verb = pVerb.toUpperCase(Locale.ROOT);
            return this;
        }

        /** Sent in the query string for GET, form-encoded in the body otherwise. */
        public Request data(Map<String, ?> pData) {
            _data = pData;
            return this;
        }

        public Request data(byte[] pBody) {
            _body = pBody;
            return this;
        }

        public Request contentLength(int pContentLength) {
            _contentLength = pContentLength;
            return this;
        }

        public Request headers(Map<String, String> pHeaders) {
            _headers = pHeaders;
            return this;
        }

        /** Makes an answer of 400 or more fail the future. */
        public Request throwExceptionOnError(boolean pThrow) {
            _throwExceptionOnError = pThrow;
            return this;
        }

        public Execution execute() {
            CompletableFuture<Request> future = CompletableFuture.supplyAsync(this::send, Default.EXECUTOR);
            return () -> future;
        }

        public void cancel() {
            HttpUriRequestBase request = _inFlight;
            if (request != null) {
                request.cancel();
            }
        }

        public int status() {
            return _status;
        }

        public String statusText() {
            return _statusText;
        }

        public String responseAsString() {
            return _response;
        }

        public Map<String, String> responseHeaders() {
            return _responseHeaders;
        }

        private Request send() {
            List<NameValuePair> data = _data.entrySet().stream()
                    .map(pEntry -> new BasicNameValuePair(pEntry.getKey(), String.valueOf(pEntry.getValue())))
                    .collect(Collectors.toList());
            try {
                boolean get = _verb.equals("GET");
                HttpUriRequestBase request = new HttpUriRequestBase(_verb,
                        get ? new URIBuilder(_url).addParameters(data).build() : URI.create(_url));
                if (_body != null) {
                    request.setEntity(new ByteArrayEntity(_body, 0,
                            _contentLength < 0 ? _body.length : _contentLength, null));
                } else if (!get && !data.isEmpty()) {
                    request.setEntity(new UrlEncodedFormEntity(data, StandardCharsets.UTF_8));
                }
                _headers.forEach(request::setHeader);
                _inFlight = request;
                Default.CLIENT.execute(request, pResponse -> {
                    _status = pResponse.getCode();
                    _statusText = pResponse.getReasonPhrase();
                    _responseHeaders.clear();
                    for (Header header : pResponse.getHeaders()) {
                        _responseHeaders.put(header.getName(), header.getValue());
                    }
                    _response = pResponse.getEntity() == null ? ""
                            : EntityUtils.toString(pResponse.getEntity(), StandardCharsets.UTF_8);
                    return this;
                });
            } catch (IOException | URISyntaxException pE) {
                throw new CompletionException(pE);
            }
            if (_throwExceptionOnError && _status >= 400) {
                throw new CompletionException(new IOException(
                        "HTTP " + _status + " " + _statusText + ": " + _response));
            }
            return this;
        }
    }
}
