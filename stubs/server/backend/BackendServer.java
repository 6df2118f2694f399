/*
 * Stand-in for the app's backend server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that speaks the two calls the app makes, with JSON bodies. POST /token/refresh
 * {token} issues a new token for a known one and forgets the old; POST /device/name {token,
 * deviceNumber, name} stores the name and answers it. Answers carry code 0, or code 1 with msg.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> deviceNames = new ConcurrentHashMap<>();

    /**
     * Starts on a free port of 127.0.0.1, knowing these tokens as signed in.
     */
    public BackendServer(String... knownTokens) throws IOException {
        tokens.addAll(java.util.Arrays.asList(knownTokens));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token/refresh", exchange -> answer(exchange, refresh(read(exchange))));
        server.createContext("/device/name", exchange -> answer(exchange, rename(read(exchange))));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String deviceName(String deviceNumber) {
        return deviceNames.get(deviceNumber);
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject refresh(JSONObject request) {
        if (!tokens.remove(request.optString("token"))) {
            return error("token invalid");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return json("code", 0, "token", token);
    }

    private JSONObject rename(JSONObject request) {
        String deviceNumber = request.optString("deviceNumber");
        String name = request.optString("name");
        if (!tokens.contains(request.optString("token"))) {
            return error("token invalid");
        }
        if (deviceNumber.isEmpty() || name.isEmpty()) {
            return error("device number and name are required");
        }
        deviceNames.put(deviceNumber, name);
        return json("code", 0, "name", name);
    }

    private static JSONObject error(String message) {
        return json("code", 1, "msg", message);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
