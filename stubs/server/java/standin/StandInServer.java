package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the sign-in, billing, report and ad servers: one HTTP server on 127.0.0.1 that
 * answers every path the SDK posts to, computing each answer from the request, and keeps a log
 * of the requests. It writes a settings file that points the SDK at itself.
 */
public class StandInServer {

    public static final Gson GSON = new Gson();

    /**
     * One request: its path, its form or JSON fields, and its headers.
     */
    public static class Request {
        public final String path;
        public final String body;
        public final Map<String, Object> fields;
        public final Map<String, List<String>> headers;
        public final String remote;

        Request(String path, String body, Map<String, Object> fields, Map<String, List<String>> headers, String remote) {
            this.remote = remote;
            this.path = path;
            this.body = body;
            this.fields = fields;
            this.headers = headers;
        }

        public String field(String name) {
            Object value = fields.get(name);
            return value == null ? "" : value instanceof String ? (String) value : GSON.toJson(value);
        }

        @Override
        public String toString() {
            return "POST " + path + " " + body;
        }
    }

    private static StandInServer sShared;

    private final HttpServer mServer;
    private final Map<String, Function<Request, Object>> mRoutes = new LinkedHashMap<>();
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** The shipped SDK settings, so that signs can be checked with the keys the SDK has. */
    public final JsonObject shippedSettings;

    public StandInServer() throws IOException {
        shippedSettings = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("src/main/assets/melleria_sdk_config.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        ReportApi.register(this);
        PayApi.register(this);
        LoginApi.register(this);
        mServer.start();
    }

    /**
     * The server that every test and the run share, started on first use; the settings property
     * points the SDK at it.
     */
    public static synchronized StandInServer shared() throws IOException {
        if (sShared == null) {
            sShared = new StandInServer();
            File settings = File.createTempFile("standin-settings", ".json");
            settings.deleteOnExit();
            Files.write(settings.toPath(), sShared.settings().toString().getBytes(StandardCharsets.UTF_8));
            System.setProperty("melleria.sdk.config", settings.getAbsolutePath());
        }
        return sShared;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Answers a path with what the handler computes: a JSON of the returned object, or the text
     * itself. A handler that returns null makes the server answer 503.
     */
    public void on(String path, Function<Request, Object> handler) {
        mRoutes.put(path, handler);
    }

    /**
     * The keys of the shipped settings' entity, e.g. setting("configInfo", "keyConfig", "signKey").
     */
    public String setting(String... keys) {
        JsonObject object = shippedSettings;
        for (int i = 0; i < keys.length - 1; i++) {
            object = object.getAsJsonObject(keys[i]);
        }
        return object.get(keys[keys.length - 1]).getAsString();
    }

    /**
     * The settings laid over the shipped ones: every server address is this server.
     */
    public JsonObject settings() {
        String url = url();
        JsonObject configInfo = new JsonObject();
        JsonObject domains = new JsonObject();
        domains.addProperty("loginUrl", url);
        domains.addProperty("payUrl", url);
        configInfo.add("sdkDomainConfig", domains);
        configInfo.add("ipResolutionConfig", entity("url", url + ReportApi.IP_PATH));
        configInfo.add("flyingAdLogConfig", entity("ironsourceUrl", url + ReportApi.FLYING_AD_PATH));
        configInfo.add("flyingPayPerfConfig", entity("checkUrl", url + ReportApi.PAY_PERF_PATH));
        configInfo.add("shushuConfig", entity("url", url + ReportApi.SHUSHU_PATH));
        JsonObject settings = new JsonObject();
        settings.add("configInfo", configInfo);
        return settings;
    }

    private static JsonObject entity(String key, String value) {
        JsonObject entity = new JsonObject();
        entity.addProperty(key, value);
        return entity;
    }

    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(path, body, parse(body), exchange.getRequestHeaders(),
                exchange.getRemoteAddress().getAddress().getHostAddress());
        requests.add(request);
        Function<Request, Object> route = mRoutes.get(path);
        Object answer = route == null ? null : route.apply(request);
        byte[] bytes = answer == null ? new byte[0]
                : (answer instanceof String ? (String) answer : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 503 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String body) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (body.trim().startsWith("{")) {
            fields.putAll(GSON.fromJson(body, Map.class));
            return fields;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
