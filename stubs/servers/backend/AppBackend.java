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
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local replacement for the app's backend (the host AppUrls.getBaseUrl() names), on 127.0.0.1 with
 * a port the system picks. GET serves the pages, version.json and the update file from the files
 * under www/ beside this class (a path ending in '/' serves its index.html); a test can replace a
 * file's content with serve(). POST .../saveDeviceInfo stores a device report whose body is the
 * JSON object the app sends (six string fields) and answers {"responseCode": deviceResponseCode};
 * any other body is refused with HTTP 400.
 */
public final class AppBackend {

    public static final String DEVICE_INFO_PATH = "/lawyerCertificationService/deviceInfo/saveDeviceInfo";
    public static final String[] DEVICE_INFO_KEYS =
            {"sdkVersionName", "sdkVersionCode", "androidId", "manufacturer", "model", "uniqueDeviceId"};
    public static final Path DEFAULT_ROOT = Paths.get("stubs/servers/backend/www");

    public final HttpServer server;
    public final Path root;
    /** "METHOD /path" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Bodies of the device reports stored. */
    public final List<String> deviceReports = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> overrides = new ConcurrentHashMap<>();
    /** responseCode of the answer to a stored report; "0" tells the app it is recorded. */
    public volatile String deviceResponseCode = "0";

    private AppBackend(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AppBackend start() throws IOException {
        return new AppBackend(DEFAULT_ROOT);
    }

    public static AppBackend start(Path root) throws IOException {
        return new AppBackend(root);
    }

    /** The API host to give the app: ends with '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves body (JSON or HTML) at path (e.g. "lawyer-auth-app/static/apk/version.json") instead of the file. */
    public void serve(String path, String body) {
        overrides.put("/" + path, body);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            if (path.equals(DEVICE_INFO_PATH) && method.equals("POST")) {
                saveDeviceInfo(exchange);
            } else if (method.equals("GET")) {
                serveFile(exchange, path);
            } else {
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void saveDeviceInfo(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!contentType.startsWith("application/json") || !isDeviceInfo(body)) {
            sendJson(exchange, 400, "{\"responseCode\":\"400\",\"responseMsg\":\"not a device report\"}");
            return;
        }
        deviceReports.add(body);
        JsonObject answer = new JsonObject();
        answer.addProperty("responseCode", deviceResponseCode);
        answer.addProperty("responseMsg", "0".equals(deviceResponseCode) ? "success" : "refused");
        sendJson(exchange, 200, answer.toString());
    }

    private static boolean isDeviceInfo(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject() || element.getAsJsonObject().size() != DEVICE_INFO_KEYS.length) {
                return false;
            }
            for (String key : DEVICE_INFO_KEYS) {
                JsonElement value = element.getAsJsonObject().get(key);
                if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        String override = overrides.get(path);
        if (override != null) {
            send(exchange, 200, contentType(path), override.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = root.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.toString()), Files.readAllBytes(file));
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (name.endsWith(".html") || name.endsWith("/")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
