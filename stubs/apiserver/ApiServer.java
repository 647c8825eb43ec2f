// Stand-in for the app's API server (JSON-RPC 2.0 over POST), which can't be had here. It listens on a loopback
// port, keeps the push token subscriptions and start statistics that it is sent, and answers each call from them.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    private final HttpServer server;
    /** user token: push token: device */
    private final Map<String, Map<String, String>> subscriptions = new LinkedHashMap<>();
    private final List<String> stats = new ArrayList<>();
    private final List<String> exchanges = new ArrayList<>();

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Map<String, Map<String, String>> subscriptions() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        subscriptions.forEach((user, tokens) -> copy.put(user, new LinkedHashMap<>(tokens)));
        return copy;
    }

    /** Each statistic's data, as JSON text. */
    public synchronized List<String> stats() {
        return new ArrayList<>(stats);
    }

    /** Each request received, with the answer given, as "request -> answer". */
    public synchronized List<String> exchanges() {
        return new ArrayList<>(exchanges);
    }

    public synchronized void clear() {
        subscriptions.clear();
        stats.clear();
        exchanges.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer;
        synchronized (this) {
            String text;
            try {
                text = answer(request);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchanges.add(request + " -> " + text);
            answer = text.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String answer(String body) throws JSONException {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            return error(null, -32700, "Parse error");
        }
        Object id = request.opt("id");
        JSONObject params = request.optJSONObject("params");
        if (!"2.0".equals(request.optString("jsonrpc")) || params == null) {
            return error(id, -32600, "Invalid Request");
        }
        String token = params.optString("token");
        JSONObject data = params.optJSONObject("data");
        String method = request.optString("method");
        switch (method) {
            case "subscribePushToken":
            case "unSubscribePushToken":
                if (token.isEmpty() || data == null || data.optString("push_token").isEmpty()) {
                    return error(id, -32602, "token and data.push_token are required");
                }
                return response(id, "result", subscription(method, token, data));
            case "createReportStat":
                if (data == null || !data.has("practice_id") || !data.has("key") || !data.has("device")) {
                    return error(id, -32602, "data.practice_id, data.key and data.device are required");
                }
                stats.add(data.toString());
                return response(id, "result", new JSONObject().put("stats", stats.size()));
            default:
                return error(id, -32601, "Method not found: " + method);
        }
    }

    private JSONObject subscription(String method, String token, JSONObject data) throws JSONException {
        String pushToken = data.getString("push_token");
        Map<String, String> tokens = subscriptions.computeIfAbsent(token, user -> new LinkedHashMap<>());
        boolean changed;
        if (method.equals("subscribePushToken")) {
            changed = !data.optString("device").equals(tokens.put(pushToken, data.optString("device")));
        } else {
            changed = tokens.remove(pushToken) != null;
        }
        if (tokens.isEmpty()) {
            subscriptions.remove(token);
        }
        return new JSONObject().put("changed", changed).put("push_tokens", tokens.size());
    }

    private static String error(Object id, int code, String message) throws JSONException {
        return response(id, "error", new JSONObject().put("code", code).put("message", message));
    }

    private static String response(Object id, String member, JSONObject value) throws JSONException {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id)
                .put(member, value).toString();
    }
}
