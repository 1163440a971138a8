// Stand-in for the app's API server, which can't be had: a small working replacement on the JDK's HTTP
// server. It loads its books, chapters, users and config from a data folder (stubs/server/data), keeps
// what the app sends (statistics, purchase records, error reports, device tokens) in memory, and computes
// every answer from that state. Start: see README ("The server stand-in").
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class StubServer {

    private final Gson gson = new Gson();
    private final File dataDir;
    private final Map<String, Function<JsonObject, Object>> routes = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> received = new ConcurrentHashMap<>();
    private final Set<String> refusing = ConcurrentHashMap.newKeySet();
    /** statistics taken, by record id: a record sent twice is kept once */
    private final Map<String, JsonObject> statRecords = new ConcurrentHashMap<>();
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    private HttpServer http;

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
        routes.put("/stat/upload", this::statUpload);
        routes.put("/purchase/record", body -> ok());
        routes.put("/error/report", body -> ok());
        routes.put("/device/token", this::deviceToken);
    }

    /** Listens on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    /** The bodies received on a route, oldest first. */
    public List<JsonObject> received(String route) {
        return received.getOrDefault(route, Collections.emptyList());
    }

    /** While set, the route answers success:false and keeps nothing, as a busy server does. */
    public void setRefusing(String route, boolean refuse) {
        if (refuse) {
            refusing.add(route);
        } else {
            refusing.remove(route);
        }
    }

    public Map<String, JsonObject> statRecords() {
        return statRecords;
    }

    public String deviceToken(String deviceId) {
        return deviceTokens.get(deviceId);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Function<JsonObject, Object> route = routes.get(path);
        int code = 200;
        Object answer;
        try {
            JsonObject body = readBody(ex);
            if (route == null) {
                code = 404;
                answer = error(404, "no route " + path);
            } else {
                received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(body);
                answer = refusing.contains(path) ? error(1, "busy") : route.apply(body);
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = error(400, String.valueOf(e.getMessage()));
        }
        byte[] out = (answer instanceof byte[]) ? (byte[]) answer : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject readBody(HttpExchange ex) throws IOException {
        JsonObject body = new JsonObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                body.addProperty(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!text.isEmpty()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    body.add(e.getKey(), e.getValue());
                }
            }
        }
        return body;
    }

    private static String decode(String s) {
        return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Reads data/NAME.json from the data folder. */
    JsonElement data(String name) {
        try {
            return JsonParser.parseString(Files.readString(new File(dataDir, name + ".json").toPath()));
        } catch (IOException e) {
            throw new IllegalStateException("no data " + name, e);
        }
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new HashMap<>();
        m.put("code", 0);
        m.put("success", true);
        return m;
    }

    static Map<String, Object> error(int code, String msg) {
        Map<String, Object> m = new HashMap<>();
        m.put("code", code);
        m.put("success", false);
        m.put("msg", msg);
        return m;
    }

    // ---- routes ----

    private Object statUpload(JsonObject body) {
        JsonArray records = body.getAsJsonArray("records");
        if (records == null) {
            return error(2, "no records");
        }
        for (JsonElement e : records) {
            JsonObject r = e.getAsJsonObject();
            if (!r.has("tempRid") || !r.has("action")) {
                return error(3, "record without id or action");
            }
        }
        for (JsonElement e : records) {
            statRecords.put(e.getAsJsonObject().get("tempRid").getAsString(), e.getAsJsonObject());
        }
        return ok();
    }

    private Object deviceToken(JsonObject body) {
        if (!body.has("deviceId")) {
            return error(2, "no device id");
        }
        deviceTokens.put(body.get("deviceId").getAsString(),
                body.has("deviceToken") ? body.get("deviceToken").getAsString() : "");
        return ok();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer s = new StubServer(data);
        System.out.println("server stand-in on http://127.0.0.1:" + s.start(port));
    }
}
