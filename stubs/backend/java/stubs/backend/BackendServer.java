/*
 * Backend stand-in for tests and the start command: a small HTTP server on 127.0.0.1 that answers
 * every route of the app's ApiInterface (both base URLs: the api host and the refund host are the
 * same server, on distinct paths) from in-memory state loaded from stubs/backend/seed.json.
 *
 *   BackendServer server = BackendServer.start(0);   // 0 = a free port
 *   System.setProperty("cardholder.api.url", server.url());
 *   System.setProperty("cardholder.refund.url", server.url());
 *   ...
 *   server.stop();
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    /** The seed file, relative to the project root (the working directory of tests and the start command). */
    public static final String DEFAULT_SEED = "stubs/backend/seed.json";

    /*
     * The app decrypts Event.pa_option with new String(DeviceUtil.getOption(), UTF_8) as the AES
     * password. DeviceUtil is called when it loads here (it does under Robolectric); a plain JVM
     * without the Android classes uses the same built-in value.
     */
    private static final String OPTION_FALLBACK = "Qm7vR2xK9pLt4ZcW8nHs3JdY6gBf1TeA";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String url;
    private String failPath;
    private int failStatus;

    /** Starts on 127.0.0.1 with the default seed (a port of 0 takes a free one). */
    public static BackendServer start(int port) {
        return start(port, Paths.get(DEFAULT_SEED));
    }

    /** Starts with an explicit seed file (its images/ folder beside it). */
    public static BackendServer start(int port, Path seedFile) {
        try {
            return new BackendServer(port, seedFile);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Backend stand-in could not start: " + e, e);
        }
    }

    private BackendServer(int port, Path seedFile) throws IOException, GeneralSecurityException {
        store = new Store(seedFile);
        AccountApi.register(this, store);
        CatalogApi.register(this, store);
        TransferApi.register(this, store);
        PaymentApi.register(this, store);
        ChipApi.register(this, store);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        store.baseUrl = url;
        System.out.println("Backend stand-in listening on " + url);
    }

    /** The base URL of both hosts, e.g. "http://127.0.0.1:41234" (no trailing slash). */
    public String url() {
        return url;
    }

    /** Forgets every user, purchase and change: the state is the seed's again. */
    public void reset() {
        failNext(null, 0);
        synchronized (store) {
            try {
                store.load();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Backend stand-in could not reload its seed: " + e, e);
            }
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The last message the server "sent" to a phone number or e-mail address (a WhatsApp code, a
     * ticket invite, a share link, a receipt), as it was printed; null when none.
     */
    public String lastMessage(String to) {
        synchronized (store) {
            for (int i = store.messages.size() - 1; i >= 0; i--)
                if (store.messages.get(i)[0].equalsIgnoreCase(to)) return store.messages.get(i)[1];
            return null;
        }
    }

    /** The app version the server reports as the latest (the seed's app_version), until the next reset. */
    public void setLatestVersion(String version) {
        synchronized (store) {
            store.appVersion.addProperty("version", version);
        }
    }

    /** For tests: the next request to this path (e.g. "/api/v2.0/fpcheckin") is answered with this HTTP status, once. */
    public synchronized void failNext(String path, int status) {
        failPath = path;
        failStatus = status;
    }

    private synchronized boolean takeFailure(String path) {
        if (!path.equals(failPath)) return false;
        failPath = null;
        return true;
    }

    static String optionKey() {
        try {
            Class<?> deviceUtil = Class.forName("com.talvovik.cardholder.android.common.utils.DeviceUtil");
            byte[] key = (byte[]) deviceUtil.getMethod("getOption").invoke(null);
            return new String(key, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return OPTION_FALLBACK;
        }
    }

    // ---------------------------------------------------------------------------------------
    // routing

    interface Handler {
        /** A JsonElement (sent as JSON), a Raw (sent as is) or null (204 No Content). */
        Object handle(Req req) throws ApiError;
    }

    /** A non-JSON answer (an image). */
    static final class Raw {
        final byte[] bytes;
        final String contentType;

        Raw(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.segments = path.substring(1).split("/");
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || segments.length != path.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                if (segments[i].startsWith("{")) params.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                else if (!segments[i].equals(path[i])) return null;
            }
            return params;
        }
    }

    /** Registers a route, e.g. on("GET", "/api/v2.0/events/{event_uid}", handler). */
    void on(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    /** One request: path parameters, query, JSON body and the bearer user. */
    static final class Req {
        final Map<String, String> params;
        final Map<String, String> query;
        final JsonObject body;
        final String bearer;
        final Store store;
        final String baseUrl;

        Req(Map<String, String> params, Map<String, String> query, JsonObject body, String bearer, Store store, String baseUrl) {
            this.params = params;
            this.query = query;
            this.body = body;
            this.bearer = bearer;
            this.store = store;
            this.baseUrl = baseUrl;
        }

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name) throws ApiError {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Invalid " + name + ".");
            }
        }

        String str(String key) {
            return Store.str(body, key);
        }

        long num(String key) {
            return Store.num(body, key);
        }

        /** A body value that must be present and non-empty. */
        String required(String key) throws ApiError {
            String value = str(key);
            if (Store.empty(value)) throw new ApiError(422, "The " + key.replace('_', ' ') + " field is required.");
            return value;
        }

        /** The user of the bearer token, or null. */
        JsonObject userOrNull() {
            if (bearer == null) return null;
            Integer id = store.sessions.get(bearer);
            return id == null ? null : store.users.get(id);
        }

        /** The user of the bearer token; 401 without a valid one. */
        JsonObject user() throws ApiError {
            JsonObject user = userOrNull();
            if (user == null) throw new ApiError(401, "Unauthenticated.");
            return user;
        }

        int userId() throws ApiError {
            return (int) Store.num(user(), "id");
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        int status;
        byte[] out;
        String contentType = "application/json; charset=utf-8";
        try {
            String[] segments = rawPath.length() <= 1 ? new String[]{""} : rawPath.substring(1).split("/", -1);
            for (int i = 0; i < segments.length; i++) segments[i] = percentDecode(segments[i]);

            Route route = null;
            Map<String, String> params = null;
            for (Route candidate : routes) {
                params = candidate.match(method, segments);
                if (params != null) {
                    route = candidate;
                    break;
                }
            }
            if (route == null) throw new ApiError(404, "Not found: " + method + " " + rawPath);
            if (takeFailure(rawPath)) throw new ApiError(failStatus, "The service is unavailable, try again later.");

            Req req = new Req(params, query(exchange.getRequestURI().getRawQuery()), body(exchange.getRequestBody()),
                    bearer(exchange.getRequestHeaders().getFirst("Authorization")), store, url);
            Object result;
            synchronized (store) {
                result = route.handler.handle(req);
            }
            if (result == null) {
                status = 204;
                out = null;
            } else if (result instanceof Raw) {
                status = 200;
                out = ((Raw) result).bytes;
                contentType = ((Raw) result).contentType;
            } else {
                status = 200;
                out = json((JsonElement) result);
            }
        } catch (ApiError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            out = json(error);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("message", "Server error: " + e);
            out = json(error);
        }

        if (status >= 400) System.out.println("backend: " + method + " " + rawPath + " -> " + status + " " + new String(out, StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (out == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
        exchange.close();
    }

    /** JSON text with the seed's {base} placeholders pointing at this server. */
    private byte[] json(JsonElement element) {
        return gson.toJson(element).replace("{base}", url).getBytes(StandardCharsets.UTF_8);
    }

    private static String bearer(String header) {
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return header.substring(7).trim();
    }

    private static JsonObject body(InputStream in) throws IOException, ApiError {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        String text = buffer.toString(StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            throw new ApiError(400, "The request body is not valid JSON.");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** %XX escapes of a path segment (a "+" stays a plus, as in "+15551234567"). */
    private static String percentDecode(String segment) {
        if (segment.indexOf('%') < 0) return segment;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c == '%' && i + 2 < segment.length()) {
                out.write(Integer.parseInt(segment.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
