/*
 * Stand-in for the app's own REST backend, which cannot be had. It answers every route the app's
 * requests call (v2/ and v3/, 58 routes), the token refresh route the app's
 * UtilsRequest calls, and Google's geocoding route (tests send maps.googleapis.com here), in the
 * shapes the app's deserializers read. Everything is kept in the public in-memory collections
 * below: what a call creates can be listed, changed and deleted, and tests may read or seed them.
 * Test-side code only (not part of the app); runs on the JDK's com.sun.net.httpserver and Gson.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** Page size when a list call sends no (or a non-positive) {@code per}. */
    public static final int DEFAULT_PER = 20;

    /** Hotspot QR payload key material: this server's own, drawn at start; a test may set its own. */
    public volatile String payloadPassphrase = java.util.UUID.randomUUID().toString();
    public volatile String payloadSaltHex = java.util.UUID.randomUUID().toString().replace("-", "");
    /** {@code limits.places} given to new users. */
    public volatile int defaultPlacesLimit = 5;

    // ---- state (all guarded by this server's monitor while a call runs) ----
    /** user id → {id, firebaseId, phone, deviceId, username?, email?, birthday?, avatarImage?, limits, createdAt}. */
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** app token → user id. */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** refresh token → the app token issued with it. */
    public final Map<String, String> refreshTokens = new LinkedHashMap<>();
    /** Tokens that answer 401 (see {@link #expireToken}). */
    public final Set<String> expiredTokens = new HashSet<>();
    /** user id → last device body of PUT me/device. */
    public final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** place id → place as created/updated, plus id, owner, coverImage?, createdAt, updatedAt. */
    public final Map<String, JsonObject> places = new LinkedHashMap<>();
    /** place id → ids of the users following it. */
    public final Map<String, Set<String>> followers = new LinkedHashMap<>();
    /** "placeId/userId" → Wi-Fi access request {place, user, status: pending|accepted, createdAt}. */
    public final Map<String, JsonObject> requests = new LinkedHashMap<>();
    /** place id → ids of the users who joined its hotspot (POST hotspot/{id}/connect). */
    public final Map<String, Set<String>> connections = new LinkedHashMap<>();
    /** log id → hotspot log body plus id, place, user. */
    public final Map<String, JsonObject> logs = new LinkedHashMap<>();
    /** post id → {id, type: place|event, target, text, poster, coverImage?, createdAt}. */
    public final Map<String, JsonObject> posts = new LinkedHashMap<>();
    /** event id → event fields plus id, creator, place, coverImage?, createdAt, updatedAt. */
    public final Map<String, JsonObject> events = new LinkedHashMap<>();
    /** event id → (user id → going|notGoing|pending). */
    public final Map<String, Map<String, String>> guests = new LinkedHashMap<>();
    /** campaign id → {id, place, title, body?, coverImage?, recipients[], createdAt, updatedAt}. */
    public final Map<String, JsonObject> campaigns = new LinkedHashMap<>();
    /** user id → ids of the campaigns the user has read. */
    public final Map<String, Set<String>> campaignReads = new LinkedHashMap<>();
    /** inbox notification id → {id, user, body, args, type, place?, event?, friend?, picture, coverImage?, clicked, read, createdAt}. */
    public final Map<String, JsonObject> notifications = new LinkedHashMap<>();
    /** notification a place sent to its followers: id → {id, place, user, title, body, createdAt}. */
    public final Map<String, JsonObject> placeNotifications = new LinkedHashMap<>();
    /** user id → friend ids (kept on both sides). */
    public final Map<String, Set<String>> friends = new LinkedHashMap<>();
    /** report id → form fields plus id, user, createdAt. */
    public final Map<String, JsonObject> reports = new LinkedHashMap<>();
    /** image id → decoded bytes of an uploaded data URI. */
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    /** image id → {mime, metadata?}. */
    public final Map<String, JsonObject> imageInfo = new LinkedHashMap<>();

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    private final Handlers handlers;
    private final Map<String, Integer> nextIds = new LinkedHashMap<>();

    BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        handlers = new Handlers(this);
        handlers.register();
    }

    /** Starts the backend on 127.0.0.1 on a free port. */
    public static BackendServer start() {
        return start(0);
    }

    static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in cannot bind 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The app's base URL for this server, e.g. {@code http://127.0.0.1:8080/}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Makes a token answer 401 from now on (its refresh token still works). */
    public synchronized void expireToken(String token) {
        expiredTokens.add(token);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port);
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
    }

    synchronized String newId(String prefix) {
        String id;
        do {
            int n = nextIds.merge(prefix, 1, Integer::sum);
            id = prefix + n;
        } while (users.containsKey(id) || places.containsKey(id) || events.containsKey(id) || posts.containsKey(id)
                || campaigns.containsKey(id) || notifications.containsKey(id) || placeNotifications.containsKey(id)
                || reports.containsKey(id) || logs.containsKey(id) || images.containsKey(id));
        return id;
    }

    // ---- routing ----

    interface Handler {
        JsonObject handle(Call call);
    }

    static final class Route {
        final String method;
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String method, String path, boolean open, Handler handler) {
            this.method = method;
            this.parts = path.split("/");
            this.open = open;
            this.handler = handler;
        }

        List<String> match(String[] segments) {
            if (segments.length != parts.length) return null;
            List<String> params = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) params.add(segments[i]);
                else if (!parts[i].equals(segments[i])) return null;
            }
            return params;
        }
    }

    /** Adds a route that needs a known, unexpired token. */
    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    /** Adds a route that answers without a token. */
    void openRoute(String method, String path, Handler handler) {
        routes.add(new Route(method, path, true, handler));
    }

    /** An error answer: HTTP status >= 400 with a JSON body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One incoming call: path parameters, query, form or JSON body, and the signed-in user. */
    static final class Call {
        final String method;
        final List<String> params;
        final Map<String, String> query;
        final Map<String, String> form;
        final JsonObject json;
        /** The authorization token sent, and the id of the user it names (routes that need a token). */
        String token;
        String user;

        Call(String method, List<String> params, Map<String, String> query, Map<String, String> form, JsonObject json) {
            this.method = method;
            this.params = params;
            this.query = query;
            this.form = form;
            this.json = json;
        }

        String param(int i) {
            return params.get(i);
        }

        String query(String key) {
            return query.get(key);
        }

        int intQuery(String key, int fallback) {
            String value = query.get(key);
            if (value == null || value.isEmpty()) return fallback;
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "'" + key + "' must be a number");
            }
        }

        double doubleQuery(String key) {
            String value = query.get(key);
            if (value == null || value.isEmpty()) throw new ApiError(400, "'" + key + "' is required");
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "'" + key + "' must be a number");
            }
        }

        /** A body field, from the JSON body or the form; null when absent or JSON null. */
        String field(String key) {
            if (json != null && json.has(key) && !json.get(key).isJsonNull()) {
                JsonElement value = json.get(key);
                return value.isJsonPrimitive() ? value.getAsString() : value.toString();
            }
            return form.get(key);
        }

        String required(String key) {
            String value = field(key);
            if (value == null || value.trim().isEmpty()) throw new ApiError(400, "'" + key + "' is required");
            return value;
        }

        String requiredQuery(String key) {
            String value = query.get(key);
            if (value == null || value.trim().isEmpty()) throw new ApiError(400, "'" + key + "' is required");
            return value;
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase();
            String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
            if (path.startsWith("/")) path = path.substring(1);
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            byte[] body = readAll(exchange.getRequestBody());

            if (method.equals("GET") && path.startsWith("images/")) {
                serveImage(exchange, path.substring("images/".length()));
                return;
            }

            String[] segments = path.split("/");
            for (int i = 0; i < segments.length; i++) segments[i] = decode(segments[i]);
            Route found = null;
            List<String> params = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                List<String> match = route.match(segments);
                if (match == null) continue;
                pathKnown = true;
                if (route.method.equals(method)) {
                    found = route;
                    params = match;
                    break;
                }
            }
            if (found == null) {
                send(exchange, pathKnown ? 405 : 404, error(pathKnown ? 405 : 404,
                        pathKnown ? "method not allowed" : "no route " + method + " /" + path));
                return;
            }

            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8);
            JsonObject json = null;
            Map<String, String> form = new LinkedHashMap<>();
            if (contentType != null && contentType.contains("json") || text.trim().startsWith("{")) {
                if (!text.trim().isEmpty()) {
                    try {
                        JsonElement parsed = JsonParser.parseString(text);
                        if (!parsed.isJsonObject()) throw new IllegalStateException();
                        json = parsed.getAsJsonObject();
                    } catch (RuntimeException e) {
                        send(exchange, 400, error(400, "body is not a JSON object"));
                        return;
                    }
                }
            } else {
                form = parseQuery(text);
            }
            Call call = new Call(method, params, parseQuery(exchange.getRequestURI().getRawQuery()), form, json);

            JsonObject reply;
            int status = 200;
            synchronized (this) {
                try {
                    call.token = exchange.getRequestHeaders().getFirst("authorization");
                    if (!found.open) call.user = authenticate(call.token);
                    reply = found.handler.handle(call);
                } catch (ApiError e) {
                    status = e.status;
                    reply = error(e.status, e.getMessage());
                }
            }
            send(exchange, status, reply);
        } catch (RuntimeException e) {
            send(exchange, 500, error(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private String authenticate(String token) {
        if (token == null || token.isEmpty()) throw new ApiError(401, "missing authorization token");
        String user = tokens.get(token);
        if (user == null) throw new ApiError(401, "unknown authorization token");
        if (expiredTokens.contains(token)) throw new ApiError(401, "authorization token expired");
        if (!users.containsKey(user)) throw new ApiError(401, "user of this token no longer exists");
        return user;
    }

    private void serveImage(HttpExchange exchange, String file) throws IOException {
        String id = file.contains("/") ? file.substring(0, file.indexOf('/')) : file;
        if (id.contains(".")) id = id.substring(0, id.indexOf('.'));
        byte[] bytes;
        String mime;
        synchronized (this) {
            bytes = images.get(id);
            JsonObject info = imageInfo.get(id);
            mime = info != null && info.has("mime") ? info.get("mime").getAsString() : "image/jpeg";
        }
        if (bytes == null) {
            send(exchange, 404, error(404, "no image " + id));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", mime);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JsonObject error(int status, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("status", status);
        detail.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", detail);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            values.put(key, value);
        }
        return values;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Set helper for the id-set collections. */
    static Set<String> setOf(Map<String, Set<String>> map, String key) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }
}
