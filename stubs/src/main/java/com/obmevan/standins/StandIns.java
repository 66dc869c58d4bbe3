/*
 * Stand-ins for the servers the code calls, in one program: the credentials portal (plain HTTP on
 * a local port) and, over TLS on port 443 of the address that the JVM's hosts file gives
 * api.vimeo.com, the Vimeo, Twitter and Google APIs as the clients use them. The TLS key is the
 * certificate the JVM trusts (javax.net.ssl.trustStore). State lives in memory, seeded from
 * standins.json; every answer is computed from the request and that state, and each request and
 * change is logged.
 */
package com.obmevan.standins;

import com.google.common.base.Strings;
import com.obmevan.share.utils.json.parsing.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

    private static final String VIMEO = "api.vimeo.com";
    private static final String TWITTER = "api.twitter.com";
    private static final String GOOGLE = "www.googleapis.com";
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-\\d+/\\d+");
    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static StandIns _shared;

    private final String _apiKey;
    private final long _expires;
    /** Portal logins by token: remote_id, provider, label, token, shared, and the user's name. */
    private final Map<String, Map<String, Object>> _logins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Issued> _accessTokens = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> _uploads = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> _videos = new ConcurrentHashMap<>();
    private final Map<String, byte[]> _videoData = new ConcurrentHashMap<>();
    private final Map<String, Long> _quotaUsed = new ConcurrentHashMap<>();
    private final List<String> _statuses = new CopyOnWriteArrayList<>();
    private final List<String> _requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger _ids = new AtomicInteger();
    private final AtomicInteger _failingChunks = new AtomicInteger();
    private final AtomicInteger _requestsAllowed = new AtomicInteger(Integer.MAX_VALUE);
    private volatile int _maxChunkBytes = Integer.MAX_VALUE;
    private final HttpServer _portal;

    private record Issued(Map<String, Object> login, long expiresAt) {
    }

    @SuppressWarnings("unchecked")
    private StandIns(int pPortalPort) throws IOException, GeneralSecurityException {
        Map<String, Object> seed;
        try (InputStream in = StandIns.class.getResourceAsStream("/standins.json")) {
            seed = JSON.JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class).getOrRethrow();
        }
        _apiKey = (String) seed.get("apiKey");
        _expires = ((Number) seed.get("expires")).longValue();
        for (Map<String, Object> login : (List<Map<String, Object>>) seed.get("logins")) {
            _logins.put((String) login.get("token"), new LinkedHashMap<>(login));
        }
        _portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPortalPort), 0);
        _portal.createContext("/", handler("portal", this::portal));
        _portal.setExecutor(Executors.newCachedThreadPool());
        _portal.start();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer apis = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(VIMEO), 443), 0);
        apis.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpHandler vimeo = handler(VIMEO, this::vimeo);
        HttpHandler twitter = handler(TWITTER, this::twitter);
        HttpHandler google = handler(GOOGLE, this::google);
        apis.createContext("/", pExchange -> {
            String host = pExchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            (host.equals(TWITTER) ? twitter : host.equals(GOOGLE) ? google : vimeo).handle(pExchange);
        });
        apis.setExecutor(Executors.newCachedThreadPool());
        apis.start();
    }

    public static StandIns start(int pPortalPort) throws IOException, GeneralSecurityException {
        return new StandIns(pPortalPort);
    }

    /** One instance for the whole JVM, its portal on a free port: for tests. */
    public static synchronized StandIns shared() throws IOException, GeneralSecurityException {
        if (_shared == null) {
            _shared = start(0);
        }
        return _shared;
    }

    public static void main(String[] pArgs) throws Exception {
        StandIns standIns = start(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8089);
        log("credentials portal on " + standIns.portalUrl() + ", API key " + standIns._apiKey);
        log(VIMEO + ", " + TWITTER + " and " + GOOGLE + " on https://"
                + InetAddress.getByName(VIMEO).getHostAddress() + ":443");
    }

    public String portalUrl() {
        return "http://127.0.0.1:" + _portal.getAddress().getPort();
    }

    public String apiKey() {
        return _apiKey;
    }

    /** Each request answered, as "host METHOD path status". */
    public List<String> requests() {
        return _requests;
    }

    public Map<String, Object> video(String pId) {
        return _videos.get(pId);
    }

    public byte[] videoData(String pId) {
        return _videoData.get(pId);
    }

    /** Keeps at most this many bytes of each upload chunk, as a server with a request size cap. */
    public void setMaxChunkBytes(int pBytes) {
        _maxChunkBytes = pBytes;
    }

    /** Answers the next chunks with a server error. */
    public void failNextChunks(int pCount) {
        _failingChunks.set(pCount);
    }

    /** Answers 403 Forbidden to Vimeo calls once this many more were answered. */
    public void setRequestsAllowed(int pCount) {
        _requestsAllowed.set(pCount);
    }

    public void revokeAccessTokens() {
        _accessTokens.clear();
        log("portal: all access tokens revoked");
    }

    private static void log(String pLine) {
        System.out.println("[stand-ins] " + pLine);
    }

    private interface Service {

        void handle(Call pCall) throws IOException;
    }

    private HttpHandler handler(String pName, Service pService) {
        return pExchange -> {
            try {
                Call call = new Call(pExchange);
                pService.handle(call);
                String request = pName + " " + call._route + " " + call._status;
                _requests.add(request);
                log(request);
            } catch (IOException | RuntimeException pE) {
                log(pName + ": " + pE);
            } finally {
                pExchange.close();
            }
        };
    }

    // ---------------------------------------------------------------- credentials portal

    private void portal(Call pCall) throws IOException {
        Matcher login = pCall.route("(GET|POST) /api/login(?:/([^/]+)(?:/(token|share|unshare|delete))?)?");
        if (login == null) {
            pCall.answerText(404, "Not Found");
            return;
        } else if (!_apiKey.equals(pCall.param("token"))) {
            pCall.answer(403, Map.of("stat", "fail", "err", "Invalid API key"));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("stat", "ok");
        Map<String, Object> found = login.group(2) == null ? null : _logins.get(login.group(2));
        String action = login.group(3) == null ? login.group(1) : login.group(3);
        if (login.group(2) == null) {
            synchronized (_logins) {
                answer.put("logins", _logins.values().stream().map(StandIns::portalLogin).collect(Collectors.toList()));
            }
        } else if (action.equals("GET")) {
            answer.put("login", found == null ? null : portalLogin(found));
        } else if (action.equals("token")) {
            if (found == null) {
                pCall.answer(200, Map.of("stat", "fail", "err", "Unknown login"));
                return;
            }
            String token = UUID.randomUUID().toString();
            long expires = ((Number) found.getOrDefault("expires", _expires)).longValue();
            _accessTokens.put(token, new Issued(found, System.currentTimeMillis() + expires * 1000));
            log("portal: access token " + token + " issued for login " + found.get("token"));
            answer.put("token", token);
            answer.put("expires", expires);
        } else {
            if (found != null) {
                if (action.equals("delete")) {
                    _logins.remove(login.group(2));
                } else if (action.equals("POST")) {
                    found.put("label", pCall.param("label"));
                    found.put("shared", "1".equals(pCall.param("shared")));
                } else {
                    found.put("shared", action.equals("share"));
                }
                log("portal: login " + login.group(2) + " " + (action.equals("POST") ? "updated" : action)
                        + " " + portalLogin(found));
            }
            answer.put("result", found != null);
        }
        pCall.answer(200, answer);
    }

    private static Map<String, Object> portalLogin(Map<String, Object> pLogin) {
        Map<String, Object> returnValue = new LinkedHashMap<>();
        returnValue.put("remote_id", pLogin.get("remote_id"));
        returnValue.put("provider", Map.of("name", pLogin.get("provider")));
        for (String key : List.of("label", "token", "shared")) {
            returnValue.put(key, pLogin.get(key));
        }
        return returnValue;
    }

    /** The login that an unexpired access token from the portal was issued for, if of that provider. */
    private Map<String, Object> loginFor(String pAccessToken, String pProvider) {
        Issued issued = pAccessToken == null ? null : _accessTokens.get(pAccessToken);
        boolean valid = issued != null && issued.expiresAt() > System.currentTimeMillis()
                && pProvider.equals(issued.login().get("provider"));
        return valid ? issued.login() : null;
    }

    // ---------------------------------------------------------------- Vimeo API

    private void vimeo(Call pCall) throws IOException {
        Matcher upload = pCall.route("PUT /upload/(\\d+)");
        if (upload != null) {
            uploadChunk(pCall, _uploads.get(upload.group(1)));
            return;
        }
        Map<String, Object> user = loginFor(pCall.param("access_token"), "vimeo");
        if (user == null) {
            pCall.answer(401, Map.of("error", "A valid access token is required"));
            return;
        } else if (_requestsAllowed.getAndDecrement() <= 0) {
            pCall.answer(403, Map.of("error", "Too many API requests"));
            return;
        }
        String userId = (String) user.get("remote_id");
        Matcher video = pCall.route("(?:PATCH|PUT) /videos/(\\d+)(/.*)?");
        Matcher complete = pCall.route("DELETE /upload/(\\d+)");
        if (pCall.route("GET /me") != null) {
            long max = ((Number) user.get("quota")).longValue();
            long used = _quotaUsed.getOrDefault(userId, 0L);
            Map<String, Object> me = new LinkedHashMap<>();
            me.put("uri", "/users/" + userId);
            me.put("name", user.get("name"));
            me.put("upload_quota", Map.of("space", Map.of("max", max, "free", max - used, "used", used)));
            pCall.answer(200, me);
        } else if (pCall.route("POST /me/videos") != null) {
            String ticket = String.valueOf(_ids.incrementAndGet());
            _uploads.put(ticket, new ByteArrayOutputStream());
            log(VIMEO + ": upload " + ticket + " opened for user " + userId);
            pCall.answer(200, Map.of("upload_link_secure", "https://" + VIMEO + "/upload/" + ticket,
                    "complete_uri", "/upload/" + ticket));
        } else if (complete != null && _uploads.containsKey(complete.group(1))) {
            byte[] data = _uploads.remove(complete.group(1)).toByteArray();
            String id = String.valueOf(_ids.incrementAndGet());
            Map<String, Object> created = new ConcurrentHashMap<>(Map.of("uri", "/videos/" + id,
                    "user", userId, "size", data.length, "tags", List.of(), "users", List.of(), "domains", List.of()));
            _videos.put(id, created);
            _videoData.put(id, data);
            _quotaUsed.merge(userId, (long) data.length, Long::sum);
            log(VIMEO + ": video " + id + " made from upload " + complete.group(1) + " of " + data.length + " bytes");
            pCall.answer(201, created, "Location", "/videos/" + id);
        } else if (video != null && _videos.containsKey(video.group(1))) {
            updateVideo(pCall, video.group(1), video.group(2));
        } else {
            pCall.answer(404, Map.of("error", "Not found: " + pCall._route));
        }
    }

    /** Keeps the bytes that continue the upload; answers with the count held. */
    private void uploadChunk(Call pCall, ByteArrayOutputStream pHeld) throws IOException {
        if (pHeld == null) {
            pCall.answer(404, Map.of("error", "Unknown upload"));
            return;
        }
        Matcher range = CONTENT_RANGE.matcher(String.valueOf(pCall._exchange.getRequestHeaders().getFirst("Content-Range")));
        if (range.matches()) {
            if (_failingChunks.getAndUpdate(pCount -> Math.max(0, pCount - 1)) > 0) {
                pCall.answer(500, Map.of("error", "The chunk could not be stored"));
                return;
            }
            synchronized (pHeld) {
                long skip = pHeld.size() - Long.parseLong(range.group(1));
                int count = (int) Math.min(pCall._body.length - skip, _maxChunkBytes);
                if (skip >= 0 && count > 0) {
                    pHeld.write(pCall._body, (int) skip, count);
                    log(VIMEO + ": upload " + pCall._route + " holds " + pHeld.size() + " bytes");
                }
            }
        }
        pCall.answer(308, null, "Range", "bytes=0-" + pHeld.size());
    }

    private void updateVideo(Call pCall, String pId, String pPart) throws IOException {
        Map<String, Object> video = _videos.get(pId);
        Matcher privacy = Pattern.compile("/privacy/(users|domains)/(.+)").matcher(String.valueOf(pPart));
        if (pPart == null && pCall._route.startsWith("PATCH")) {
            if ("password".equals(pCall.param("privacy")) && Strings.isNullOrEmpty(pCall.param("password"))) {
                pCall.answer(400, Map.of("error", "A password is required for password privacy"));
                return;
            }
            for (String field : List.of("name", "description", "privacy", "password", "privacy.embed")) {
                if (pCall.param(field) != null) {
                    video.put(field, pCall.param(field));
                    log(VIMEO + ": video " + pId + " " + field + " = " + pCall.param(field));
                }
            }
            pCall.answer(200, video);
        } else if ("/tags".equals(pPart)) {
            List<?> tags = JSON.JSON.parse(new String(pCall._body, StandardCharsets.UTF_8), List.class).getOrRethrow();
            video.put("tags", tags.stream().map(pTag -> ((Map<?, ?>) pTag).get("tag")).collect(Collectors.toList()));
            log(VIMEO + ": video " + pId + " tags = " + video.get("tags"));
            pCall.answer(200, Map.of("data", video.get("tags")));
        } else if (privacy.matches()) {
            boolean knownUser = _logins.values().stream().anyMatch(pLogin -> "vimeo".equals(pLogin.get("provider"))
                    && privacy.group(2).equals(pLogin.get("remote_id")));
            if (privacy.group(1).equals("users") && !knownUser) {
                pCall.answer(404, Map.of("error", "Unknown user " + privacy.group(2)));
                return;
            }
            List<Object> list = new ArrayList<>((List<?>) video.get(privacy.group(1)));
            list.add(privacy.group(2));
            video.put(privacy.group(1), list);
            log(VIMEO + ": video " + pId + " " + privacy.group(1) + " = " + list);
            pCall.answer(200, Map.of("data", list));
        } else {
            pCall.answer(404, Map.of("error", "Not found: " + pCall._route));
        }
    }

    // ---------------------------------------------------------------- Twitter API

    private void twitter(Call pCall) throws IOException {
        // Only the oauth_token in the Authorization header is read, and it is looked up as a
        // portal login token; the OAuth signature, nonce and timestamp go unchecked, unlike
        // Twitter, which rejects a request whose signature does not verify.
        Matcher token = OAUTH_TOKEN.matcher(String.valueOf(pCall._exchange.getRequestHeaders().getFirst("Authorization")));
        Map<String, Object> user = token.find() ? _logins.get(token.group(1)) : null;
        if (user == null || !"twitter".equals(user.get("provider"))) {
            pCall.answer(401, Map.of("errors", List.of(Map.of("code", 89, "message", "Invalid or expired token"))));
        } else if (pCall.route("GET /1.1/account/verify_credentials.json") != null) {
            // Only the id and screen name are returned, where Twitter's user object carries many
            // more fields.
            pCall.answer(200, Map.of("id_str", user.get("remote_id"), "screen_name", user.get("name")));
        } else if (pCall.route("POST /1.1/statuses/update.json") != null && pCall.param("status") != null) {
            _statuses.add(pCall.param("status"));
            log(TWITTER + ": " + user.get("name") + " posted status " + _statuses.size() + ": " + pCall.param("status"));
            // The status id is the running count of posted statuses, starting at 1, unlike
            // Twitter's large generated ids, and no id_str is sent.
            pCall.answer(200, Map.of("id", _statuses.size(), "text", pCall.param("status"),
                    "user", Map.of("screen_name", user.get("name"))));
        } else {
            pCall.answer(404, Map.of("errors", List.of(Map.of("code", 34, "message", "Not found"))));
        }
    }

    // ---------------------------------------------------------------- Google APIs

    private void google(Call pCall) throws IOException {
        Map<String, Object> user = loginFor(pCall.param("access_token"), "google");
        if (user == null) {
            pCall.answer(401, Map.of("error", Map.of("code", 401, "message", "Invalid Credentials")));
        } else if (pCall.route("GET /drive/v2/about") != null) {
            pCall.answer(200, Map.of("kind", "drive#about", "name", user.get("name")));
        } else if (pCall.route("GET /plus/v1/people/me") != null) {
            pCall.answer(200, Map.of("kind", "plus#person", "id", user.get("remote_id"),
                    "displayName", user.get("name")));
        } else {
            pCall.answer(404, Map.of("error", Map.of("code", 404, "message", "Not Found")));
        }
    }

    /** One request: its route ("METHOD /path"), its query and form parameters, and its body. */
    private static final class Call {

        private final HttpExchange _exchange;
        private final String _route;
        private final byte[] _body;
        private final Map<String, String> _params = new HashMap<>();
        private int _status;

        Call(HttpExchange pExchange) throws IOException {
            _exchange = pExchange;
            _body = pExchange.getRequestBody().readAllBytes();
            _route = pExchange.getRequestMethod() + " " + pExchange.getRequestURI().getPath();
            parse(pExchange.getRequestURI().getRawQuery());
            if (String.valueOf(pExchange.getRequestHeaders().getFirst("Content-Type"))
                    .startsWith("application/x-www-form-urlencoded")) {
                parse(new String(_body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String pEncoded) {
            for (String pair : pEncoded == null || pEncoded.isEmpty() ? new String[0] : pEncoded.split("&")) {
                String[] parts = pair.split("=", 2);
                _params.putIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }

        String param(String pName) {
            return _params.get(pName);
        }

        /** The route's groups when it matches the pattern, else null. */
        Matcher route(String pPattern) {
            Matcher matcher = Pattern.compile(pPattern).matcher(_route);
            return matcher.matches() ? matcher : null;
        }

        void answer(int pStatus, Object pJson, String... pHeaders) throws IOException {
            for (int i = 0; i < pHeaders.length; i += 2) {
                _exchange.getResponseHeaders().set(pHeaders[i], pHeaders[i + 1]);
            }
            _exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(pStatus, pJson == null ? null : JSON.JSON.stringify(pJson).orElseThrow());
        }

        void answerText(int pStatus, String pText) throws IOException {
            _exchange.getResponseHeaders().set("Content-Type", "text/plain");
            send(pStatus, pText);
        }

        private void send(int pStatus, String pBody) throws IOException {
            _status = pStatus;
            byte[] body = pBody == null ? new byte[0] : pBody.getBytes(StandardCharsets.UTF_8);
            _exchange.sendResponseHeaders(pStatus, body.length == 0 ? -1 : body.length);
            _exchange.getResponseBody().write(body);
        }
    }
}
