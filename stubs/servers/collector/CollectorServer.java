package collector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Local replacement for the monitoring agent's collector (the agent in com.ixreza.*), on
 * 127.0.0.1 with a port the system picks.
 *
 * POST /config: the agent's config request (JSON, gzipped or not: {"h":{header},"cr":{...}}).
 * Answers {"cr":{...}} from this server's settings: response code, the upload url and log upload
 * url pointing back at this server, the upload key, and every entry of {@link #config} (upload
 * interval "ui" in s, switches, launch rate "rl"/"rlt", crash keep time "ckt", config reduction
 * "crt"...). A request whose token is not {@link #acceptedToken} (when set) is refused (code 21).
 *
 * POST /upload?key=K: a gzipped JSON upload {"h":{header},"udr":{"d":[records]}}. Kept when K is
 * the issued key and the body parses; answered {"udr":{"rc":uploadResponseCode}}, or rc 21 when
 * the key or body is wrong or {@link #uploadLimit} uploads are already kept. POST /log: a crash
 * log file, kept as bytes, answered rc 19.
 */
public final class CollectorServer implements AutoCloseable {
    public static final int ACCEPTED = 19;
    public static final int REFUSED = 21;

    /** One upload as received. */
    public static final class Upload {
        public final String key;
        public final JsonObject request;

        Upload(String key, JsonObject request) {
            this.key = key;
            this.request = request;
        }

        public JsonArray records() {
            return request.getAsJsonObject("udr").getAsJsonArray("d");
        }
    }

    public final HttpServer server;
    public volatile int configResponseCode = ACCEPTED;
    public volatile int uploadResponseCode = ACCEPTED;
    public volatile String acceptedToken = null;
    public volatile String uploadKey = "local-upload-key";
    /** Uploads past this many kept ones are refused (code 21). */
    public volatile int uploadLimit = Integer.MAX_VALUE;
    /** Extra config response fields (short names of the agent's config response). */
    public final Map<String, Object> config = new ConcurrentHashMap<>();

    public final List<JsonObject> configRequests = new CopyOnWriteArrayList<>();
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    public final List<byte[]> logFiles = new CopyOnWriteArrayList<>();

    private CollectorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", this::handleConfig);
        server.createContext("/upload", this::handleUpload);
        server.createContext("/log", this::handleLog);
        config.put("ui", 60);
    }

    public static CollectorServer start() throws IOException {
        CollectorServer collector = new CollectorServer();
        collector.server.start();
        return collector;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String configUrl() {
        return baseUrl() + "/config";
    }

    /** Every record of every kept upload, in arrival order. */
    public List<JsonObject> records() {
        List<JsonObject> all = new CopyOnWriteArrayList<>();
        for (Upload upload : uploads) {
            for (JsonElement record : upload.records()) {
                all.add(record.getAsJsonObject());
            }
        }
        return all;
    }

    /** Waits up to timeoutMs until at least n uploads are kept. */
    public boolean awaitUploads(int n, long timeoutMs) throws InterruptedException {
        return await(uploads, n, timeoutMs);
    }

    public boolean awaitConfigRequests(int n, long timeoutMs) throws InterruptedException {
        return await(configRequests, n, timeoutMs);
    }

    private static boolean await(List<?> list, int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (list.size() < n) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        JsonObject request = parse(readBody(exchange));
        JsonObject answer = new JsonObject();
        JsonObject configResponse = new JsonObject();
        int code = configResponseCode;
        if (request == null || !request.has("h")) {
            code = REFUSED;
        } else {
            configRequests.add(request);
            JsonElement token = request.getAsJsonObject("h").get("at");
            if (acceptedToken != null && (token == null || !acceptedToken.equals(token.getAsString()))) {
                code = REFUSED;
            }
        }
        configResponse.addProperty("rc", code);
        configResponse.addProperty("uu", baseUrl() + "/upload");
        configResponse.addProperty("lu", baseUrl() + "/log");
        configResponse.addProperty("k", uploadKey);
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                configResponse.addProperty(entry.getKey(), (Boolean) value);
            } else if (value instanceof Number) {
                configResponse.addProperty(entry.getKey(), (Number) value);
            } else {
                configResponse.addProperty(entry.getKey(), String.valueOf(value));
            }
        }
        answer.add("cr", configResponse);
        respond(exchange, answer);
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String key = query != null && query.startsWith("key=") ? query.substring(4) : null;
        JsonObject request = parse(readBody(exchange));
        int code;
        if (request == null || !request.has("udr") || !uploadKey.equals(key) || uploads.size() >= uploadLimit) {
            code = REFUSED;
        } else {
            code = uploadResponseCode;
            if (code == ACCEPTED || code == 80) {
                uploads.add(new Upload(key, request));
            }
        }
        JsonObject answer = new JsonObject();
        JsonObject uploadResponse = new JsonObject();
        uploadResponse.addProperty("rc", code);
        answer.add("udr", uploadResponse);
        respond(exchange, answer);
    }

    private void handleLog(HttpExchange exchange) throws IOException {
        logFiles.add(readBody(exchange));
        JsonObject answer = new JsonObject();
        JsonObject uploadResponse = new JsonObject();
        uploadResponse.addProperty("rc", ACCEPTED);
        answer.add("udr", uploadResponse);
        respond(exchange, answer);
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** JSON object from a plain or gzipped body; null when it is neither. */
    private static JsonObject parse(byte[] body) {
        try {
            byte[] plain = body;
            if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
                plain = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static void respond(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
