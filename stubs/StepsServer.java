// A stand-in, for runs here, for the servers that the steps app calls: the update server (GET /api) and
// the step servers (POST /update.ashx, GET /API/YunDong.php, POST /api-wechat-operation), all on one port.
// The real step servers set the counts on accounts elsewhere; this one keeps them in memory.
// Start: java stubs/StepsServer.java [port] [newest version]   (defaults: 8080 and 1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StepsServer {
    static final int MAX_STEPS = 88800;
    static final Map<String, Integer> steps = new ConcurrentHashMap<>();
    static final Map<String, Integer> dailySteps = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String newest = args.length > 1 ? args[1] : "1";
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api", x -> answer(x, newest));
        server.createContext("/update.ashx", x -> setSteps(x, params(form(x)), "zyid", "steps", "messsage", true));
        server.createContext("/API/YunDong.php", x -> setSteps(x, params(x.getRequestURI().getRawQuery()), "id", "step", "msg", false));
        server.createContext("/api-wechat-operation", x -> register(x, params(form(x))));
        server.start();
        System.out.println("StepsServer on port " + port + ", newest version " + newest);
    }

    static void setSteps(HttpExchange x, Map<String, String> params, String idKey, String countKey, String answerKey, boolean minusOneIsMax) throws IOException {
        String id = params.get(idKey);
        Integer count = number(params.get(countKey));
        if (minusOneIsMax && count != null && count == -1) {
            count = MAX_STEPS;
        }
        if (id == null || id.isEmpty() || count == null) {
            answer(x, json(answerKey, "error: an id and a whole number of steps are needed"));
            return;
        }
        steps.put(id, count);
        answer(x, json(answerKey, id + ": steps set to " + count));
    }

    static void register(HttpExchange x, Map<String, String> params) throws IOException {
        String username = params.get("username");
        Integer walk = number(params.get("walk"));
        if (!"register".equals(params.get("method")) || username == null || username.isEmpty() || walk == null) {
            answer(x, json("msg", "error: method=register, a username and a whole number walk are needed"));
            return;
        }
        dailySteps.put(username, walk);
        answer(x, json("msg", username + ": registered for " + walk + " steps a day"));
    }

    static Integer number(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String form(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static String json(String key, String text) {
        return "{\"" + key + "\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    static void answer(HttpExchange x, String body) throws IOException {
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
