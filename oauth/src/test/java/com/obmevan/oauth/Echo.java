/*
 * Starts one local HTTP server on the first call to url(), and later calls return the same URL.
 * For each request, the server stores "VERB uri content-type body" in _last, then answers by what
 * the path contains. Tests send requests to the URL and match _last or the answer.
 */
package com.obmevan.oauth;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A local server that keeps the last request ("VERB uri content-type body") and answers by path:
 * ".../missing" 404 with plain text, ".../html" 200 with HTML, ".../error" 200 with a JSON
 * "error", anything else 200 with {}.
 */
public final class Echo {

    /**
     * Written on the server's handler thread and read by the test thread, hence volatile; only the
     * latest request is kept.
     */
    public static volatile String _last;
    private static String _url;

    private Echo() {
    }

    /**
     * Synchronized so two first calls can't start two servers.
     */
    public static synchronized String url() {
        if (_url == null) {
            try {
                // Port 0 lets the system pick a free port, which is read back below to build the
                // URL.
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", pExchange -> {
                    String path = pExchange.getRequestURI().getPath();
                    // A request without Content-Type records "null", because getFirst returns null
                    // and concatenation prints it.
                    _last = pExchange.getRequestMethod() + " " + pExchange.getRequestURI() + " "
                            + pExchange.getRequestHeaders().getFirst("Content-Type") + " "
                            + new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String answer = path.contains("missing") ? "no such thing" : path.contains("html") ? "<html>"
                            : path.contains("error") ? "{\"error\":\"bad video\"}" : "{}";
                    // answer.length() counts chars, which matches the UTF-8 byte count because
                    // every answer is ASCII.
                    pExchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, answer.length());
                    pExchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
                    pExchange.close();
                });
                server.start();
                _url = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (IOException pE) {
                throw new UncheckedIOException(pE);
            }
        }
        return _url;
    }
}
