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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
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
    /** route -> milliseconds it waits before answering */
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    /** statistics taken, by record id: a record sent twice is kept once */
    private final Map<String, JsonObject> statRecords = new ConcurrentHashMap<>();
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    /** what each device last reported about itself, and how often */
    private final Map<String, JsonObject> deviceInfos = new ConcurrentHashMap<>();
    private final Map<String, Integer> deviceVisits = new ConcurrentHashMap<>();
    /** reading preference (hobby id) chosen on each device */
    private final Map<String, Integer> hobbies = new ConcurrentHashMap<>();
    /** device id -> id of the user whose invite code the device used */
    private final Map<String, String> inviters = new ConcurrentHashMap<>();
    /** push message id -> how the app handled it */
    private final Map<String, String> pushHandled = new ConcurrentHashMap<>();
    /** "deviceId/bookId" -> seconds read */
    private final Map<String, Integer> readSeconds = new ConcurrentHashMap<>();
    /** access token handed to a user (web pages name the user by it) -> user id */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private HttpServer http;

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
        routes.put("/stat/upload", this::statUpload);
        routes.put("/purchase/record", body -> ok());
        routes.put("/error/report", body -> ok());
        routes.put("/device/token", this::deviceToken);
        routes.put("/device/info", this::deviceInfo);
        routes.put("/config", this::config);
        routes.put("/splash/list", this::splashList);
        routes.put("/file/", this::file);
        routes.put("/user/info", this::userInfo);
        routes.put("/user/token", this::userToken);
        routes.put("/alipay/authinfo", this::alipayAuthInfo);
        routes.put("/user/hobby", this::userHobby);
        routes.put("/user/books", this::userBooks);
        routes.put("/books", this::books);
        routes.put("/invite/bind", this::inviteBind);
        routes.put("/push/handled", this::pushHandled);
        routes.put("/read/log", this::readLog);
        // the bookshelf: banners, recommendations, book lists and update info, from data/shelf.json
        routes.put("/shelf/banner", body -> ok(shelf("banner")));
        routes.put("/shelf/recommend", body -> ok(shelf("recommend")));
        routes.put("/banner/list", this::bannerList);
        routes.put("/books/list", this::namedBookList);
        routes.put("/bookbag", this::bookBag);
        routes.put("/series", this::series);
        routes.put("/books/tag", this::booksByTag);
        routes.put("/books/vip", this::vipBooks);
        routes.put("/books/update", this::booksUpdate);
        // buying chapters and recharging: balances, bought chapters, orders and VIP kept in memory, see "buying" below
        routes.put("/chapter/list", this::chapterList);
        routes.put("/chapter/content", this::chapterContent);
        routes.put("/user/balance", this::userBalance);
        routes.put("/buy/bought", this::boughtChapters);
        routes.put("/buy/chapter", this::buyChapter);
        routes.put("/buy/batch", this::buyBatch);
        routes.put("/buy/book", this::buyBook);
        routes.put("/unlock/config", this::unlockConfig);
        routes.put("/unlock/chapters", this::unlockChapters);
        routes.put("/recharge/products", body -> ok(data("buy").getAsJsonObject().get("products")));
        routes.put("/recharge/order", this::rechargeOrder);
        routes.put("/recharge/status", this::rechargeStatus);
        routes.put("/vip/plans", body -> ok(data("buy").getAsJsonObject().get("vipPlans")));
        routes.put("/vip/open", this::vipOpen);
        routes.put("/vip/info", this::vipInfo);
        // the reading screen: a book's rewards (tips), its chapters' comments and their counts, from the book data
        routes.put("/book/reward", this::bookReward);
        routes.put("/comment/count", this::commentCount);
        routes.put("/comment/list", this::commentList);
        routes.put("/share/url", this::shareUrl);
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

    /** The route answers only after the given milliseconds (0: at once), as over a slow network. */
    public void setDelay(String route, long millis) {
        delays.put(route, millis);
    }

    public Map<String, JsonObject> statRecords() {
        return statRecords;
    }

    public String deviceToken(String deviceId) {
        return deviceTokens.get(deviceId);
    }

    public JsonObject deviceInfo(String deviceId) {
        return deviceInfos.get(deviceId);
    }

    public Integer hobby(String deviceId) {
        return hobbies.get(deviceId);
    }

    public String inviter(String deviceId) {
        return inviters.get(deviceId);
    }

    public String pushHandledType(String msgId) {
        return pushHandled.get(msgId);
    }

    public int readSeconds(String deviceId, String bookId) {
        return readSeconds.getOrDefault(deviceId + "/" + bookId, 0);
    }

    /** The user a token was handed to, or null. */
    public String tokenOwner(String token) {
        return token == null ? null : tokens.get(token);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Function<JsonObject, Object> route = routes.get(path);
        String routeName = path;
        if (route == null && path.indexOf('/', 1) > 0) {
            // routes ending in "/" take every path below them, e.g. /file/NAME
            routeName = path.substring(0, path.indexOf('/', 1) + 1);
            route = routeName.equals(path) ? null : routes.get(routeName);
        }
        int code = 200;
        Object answer;
        try {
            JsonObject body = readBody(ex);
            if (!routeName.equals(path)) {
                body.addProperty("_path", path);
            }
            if (route == null) {
                code = 404;
                answer = error(404, "no route " + path);
            } else {
                received.computeIfAbsent(routeName, k -> Collections.synchronizedList(new ArrayList<>())).add(body);
                java.util.concurrent.locks.LockSupport.parkNanos(delays.getOrDefault(routeName, 0L) * 1_000_000L);
                answer = refusing.contains(routeName) ? error(1, "busy") : route.apply(body);
            }
        } catch (NoSuchElementException e) {
            code = 404;
            answer = error(404, String.valueOf(e.getMessage()));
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

    static Map<String, Object> ok(Object data) {
        Map<String, Object> m = ok();
        m.put("data", data);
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

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private Object deviceInfo(JsonObject body) {
        String deviceId = str(body, "deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return error(2, "no device id");
        }
        deviceInfos.put(deviceId, body);
        JsonObject data = new JsonObject();
        data.addProperty("visits", deviceVisits.merge(deviceId, 1, Integer::sum));
        return ok(data);
    }

    /**
     * One section of data/config.json, by name: app, stat, ads, other; "device" is what the
     * config sets for the device's channel. A section the file lacks is empty.
     */
    private Object config(JsonObject body) {
        String name = str(body, "name");
        if (name == null) {
            return error(2, "no config name");
        }
        JsonObject all = data("config").getAsJsonObject();
        JsonElement section;
        if ("device".equals(name)) {
            String channel = str(body, "channel");
            JsonObject channels = all.getAsJsonObject("channels");
            section = channels == null || channel == null ? null : channels.get(channel.toLowerCase());
        } else {
            section = all.get(name);
        }
        return ok(section == null ? new JsonObject() : section);
    }

    /** The splash entries showing now, for everyone (hobby 0) or the device's hobby. */
    private Object splashList(JsonObject body) {
        int hobby = body.has("hobbyId") ? body.get("hobbyId").getAsInt() : 0;
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JsonArray out = new JsonArray();
        for (JsonElement e : data("splash").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            String start = str(s, "startTime");
            String end = str(s, "endTime");
            int forHobby = s.has("hobby") ? s.get("hobby").getAsInt() : 0;
            if ((start != null && start.compareTo(now) > 0) || (end != null && end.compareTo(now) < 0)
                    || (forHobby != 0 && forHobby != hobby)) {
                continue;
            }
            s.addProperty("imageUrl", url() + "/file/" + s.remove("image").getAsString());
            s.remove("hobby");
            JsonObject land = s.has("land") ? s.getAsJsonObject("land") : null;
            if (land != null && "1".equals(str(land, "landType")) && land.has("param1") && !land.get("param1").getAsString().startsWith("http")) {
                // a web page (land type 1) the server holds: its address on this server
                land.addProperty("param1", url() + "/file/" + land.get("param1").getAsString());
            }
            out.add(s);
        }
        return ok(out);
    }

    /** GET /file/NAME: the bytes of data/files/NAME (splash images, covers, book files). */
    private Object file(JsonObject body) {
        String name = str(body, "_path").substring("/file/".length());
        File f = new File(new File(dataDir, "files"), name);
        if (!name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".") || !f.isFile()) {
            throw new NoSuchElementException("no file " + name);
        }
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user of data/users.json with this id and password, or null. */
    private JsonObject user(JsonObject body) {
        String uid = str(body, "uid");
        String pwd = str(body, "pwd");
        for (JsonElement e : data("users").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("id").getAsString().equalsIgnoreCase(String.valueOf(uid).trim())
                    && u.get("pwd").getAsString().equals(pwd)) {
                return u;
            }
        }
        return null;
    }

    /** A fresh access token for the user (id and password must match): {token, createTime}. */
    private Object userToken(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return error(2, "wrong user or password");
        }
        long now = System.currentTimeMillis();
        String token = sha256(u.get("id").getAsString() + ":" + now + ":" + tokens.size()).substring(0, 32);
        tokens.put(token, u.get("id").getAsString());
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("createTime", now);
        return ok(data);
    }

    /**
     * The signed request the Alipay SDK takes to sign the user in (id and password must match):
     * {authInfo}, its fields joined with '&' and signed over them.
     */
    private Object alipayAuthInfo(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return error(2, "wrong user or password");
        }
        String fields = "apiname=com.alipay.account.auth&app_id=2021000000000001&auth_type=AUTHACCOUNT"
                + "&method=alipay.open.auth.sdk.code.get&product_id=APP_FAST_LOGIN&scope=kuaijie"
                + "&target_id=" + u.get("id").getAsString() + "_" + System.currentTimeMillis();
        JsonObject data = new JsonObject();
        // The sign here is a plain SHA-256 hex digest of the fields, not the Base64 SHA256withRSA
        // signature that sign_type=RSA2 stands for in Alipay's scheme.
        data.addProperty("authInfo", fields + "&sign_type=RSA2&sign=" + sha256(fields));
        return ok(data);
    }

    private static String sha256(String text) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object userInfo(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return error(2, "wrong user or password");
        }
        JsonObject info = u.deepCopy();
        info.remove("books");
        info.remove("inviteCode");
        // the balance the server keeps (buying and recharging change it)
        info.addProperty("goldNum", balance(u.get("id").getAsString())[0]);
        JsonObject data = new JsonObject();
        data.add("user", info);
        data.addProperty("resultType", 1);
        return ok(data);
    }

    private Object userHobby(JsonObject body) {
        String deviceId = str(body, "deviceId");
        int hobby = body.has("hobbyId") ? body.get("hobbyId").getAsInt() : 0;
        if (deviceId == null || deviceId.isEmpty()) {
            return error(2, "no device id");
        }
        if (hobby != 1 && hobby != 2 && hobby != 3 && hobby != 22) {
            return error(3, "unknown hobby " + hobby);
        }
        hobbies.put(deviceId, hobby);
        return ok();
    }

    private Object userBooks(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return error(2, "wrong user or password");
        }
        List<String> ids = new ArrayList<>();
        if (u.has("books")) {
            for (JsonElement e : u.getAsJsonArray("books")) {
                ids.add(e.getAsString());
            }
        }
        // pages of 20, the first is 1
        int page = Math.max(1, body.has("page") ? body.get("page").getAsInt() : 1);
        int from = Math.min(ids.size(), (page - 1) * 20);
        return ok(bookList(ids.subList(from, Math.min(ids.size(), from + 20))));
    }

    /** ids joined with ":::"; unknown ids are left out */
    private Object books(JsonObject body) {
        String ids = str(body, "ids");
        if (ids == null) {
            return error(2, "no ids");
        }
        List<String> list = new ArrayList<>();
        for (String id : ids.split(":::")) {
            if (!id.trim().isEmpty()) {
                list.add(id.trim());
            }
        }
        return ok(bookList(list));
    }

    /** {books:[...]} in the order asked, each with its chapter count and, for a file book, the file's address */
    private JsonObject bookList(List<String> ids) {
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonElement e : data("books").getAsJsonArray()) {
            byId.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        JsonArray out = new JsonArray();
        for (String id : ids) {
            JsonObject b = byId.get(id);
            if (b == null) {
                continue;
            }
            b = b.deepCopy();
            JsonArray chapters = b.has("chapters") ? b.remove("chapters").getAsJsonArray() : new JsonArray();
            b.addProperty("chapterCount", chapters.size());
            if (b.has("file")) {
                b.addProperty("url", url() + "/file/" + b.remove("file").getAsString());
            }
            if (b.has("cover")) {
                b.addProperty("img", url() + "/file/" + b.remove("cover").getAsString());
            }
            out.add(b);
        }
        JsonObject data = new JsonObject();
        data.add("books", out);
        return data;
    }

    private Object inviteBind(JsonObject body) {
        String deviceId = str(body, "deviceId");
        String code = str(body, "code");
        if (deviceId == null || deviceId.isEmpty() || code == null) {
            return error(2, "no device id or code");
        }
        for (JsonElement e : data("users").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            if (u.has("inviteCode") && u.get("inviteCode").getAsString().equalsIgnoreCase(code.trim())) {
                if (inviters.putIfAbsent(deviceId, u.get("id").getAsString()) != null) {
                    return error(4, "device already bound");
                }
                return ok();
            }
        }
        return error(3, "unknown invite code");
    }

    private Object pushHandled(JsonObject body) {
        String msgId = str(body, "msgId");
        if (msgId == null || msgId.isEmpty()) {
            return error(2, "no message id");
        }
        pushHandled.put(msgId, String.valueOf(str(body, "type")));
        return ok();
    }

    private Object readLog(JsonObject body) {
        String deviceId = str(body, "deviceId");
        JsonArray logs = body.getAsJsonArray("logs");
        if (deviceId == null || logs == null) {
            return error(2, "no device id or logs");
        }
        for (JsonElement e : logs) {
            JsonObject log = e.getAsJsonObject();
            if (!log.has("bookId") || !log.has("seconds")) {
                return error(3, "log without book or seconds");
            }
        }
        for (JsonElement e : logs) {
            JsonObject log = e.getAsJsonObject();
            readSeconds.merge(deviceId + "/" + log.get("bookId").getAsString(), log.get("seconds").getAsInt(), Integer::sum);
        }
        return ok();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer s = new StubServer(data);
        System.out.println("server stand-in on http://127.0.0.1:" + s.start(port));
    }

    // ---- the bookshelf ----

    private JsonElement shelf(String section) {
        JsonElement e = data("shelf").getAsJsonObject().get(section);
        return e == null ? new JsonObject() : e.deepCopy();
    }

    /** For each key asked, the banners of that slot (an empty list for an unknown slot), their images as full addresses. */
    private Object bannerList(JsonObject body) {
        JsonArray keys = body.getAsJsonArray("keys");
        if (keys == null) {
            return error(2, "no keys");
        }
        JsonObject slots = shelf("slots").getAsJsonObject();
        JsonArray out = new JsonArray();
        for (JsonElement k : keys) {
            JsonElement slot = slots.get(k.getAsString());
            if (slot != null) {
                for (JsonElement b : slot.getAsJsonArray()) {
                    String img = str(b.getAsJsonObject(), "img");
                    if (img != null && img.startsWith("/")) {
                        b.getAsJsonObject().addProperty("img", url() + img);
                    }
                }
            }
            out.add(slot == null ? new JsonArray() : slot);
        }
        return ok(out);
    }

    /** {books:[...]} of a named list (free, limited free...). */
    private Object namedBookList(JsonObject body) {
        String name = str(body, "name");
        JsonElement ids = name == null ? null : shelf("lists").getAsJsonObject().get(name);
        if (ids == null) {
            return error(2, "no list " + name);
        }
        List<String> list = new ArrayList<>();
        for (JsonElement e : ids.getAsJsonArray()) {
            list.add(e.getAsString());
        }
        return ok(bookList(list));
    }

    /** A series (data/series.json): {id, name, desc, books:[...]}. */
    private Object series(JsonObject body) {
        String id = str(body, "id");
        JsonElement e = id == null ? null : data("series").getAsJsonObject().get(id);
        if (e == null) {
            return error(2, "no series " + id);
        }
        List<String> list = new ArrayList<>();
        for (JsonElement i : e.getAsJsonObject().getAsJsonArray("ids")) {
            list.add(i.getAsString());
        }
        JsonObject data = bookList(list);
        data.addProperty("id", id);
        data.addProperty("name", str(e.getAsJsonObject(), "name"));
        data.addProperty("desc", str(e.getAsJsonObject(), "desc"));
        return ok(data);
    }

    /**
     * {books:[...]} having the tag (or category), hottest first: by the seconds read on all
     * devices, then by id. hotType "new" puts the latest ids first instead.
     */
    private Object booksByTag(JsonObject body) {
        String tag = str(body, "tag");
        if (tag == null || tag.trim().isEmpty()) {
            return error(2, "no tag");
        }
        Map<String, Integer> heat = new HashMap<>();
        for (Map.Entry<String, Integer> r : readSeconds.entrySet()) {
            heat.merge(r.getKey().substring(r.getKey().indexOf('/') + 1), r.getValue(), Integer::sum);
        }
        List<String> ids = new ArrayList<>();
        for (JsonElement e : data("books").getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            boolean has = false;
            for (String key : new String[]{"tags", "categories"}) {
                if (b.has(key)) {
                    for (JsonElement t : b.getAsJsonArray(key)) {
                        has |= t.getAsString().equals(tag.trim());
                    }
                }
            }
            if (has) {
                ids.add(b.get("id").getAsString());
            }
        }
        if ("new".equals(str(body, "hotType"))) {
            ids.sort(java.util.Comparator.reverseOrder());
        } else {
            ids.sort((a, b) -> heat.getOrDefault(b, 0).equals(heat.getOrDefault(a, 0))
                    ? a.compareTo(b) : heat.getOrDefault(b, 0) - heat.getOrDefault(a, 0));
        }
        return ok(bookList(ids));
    }

    /** {books:[...]} free to read for VIP members (payWay 3). */
    private Object vipBooks(JsonObject body) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : data("books").getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            if (b.has("payWay") && b.get("payWay").getAsInt() == 3) {
                ids.add(b.get("id").getAsString());
            }
        }
        return ok(bookList(ids));
    }

    /** {books:[...]} of a book bag. */
    private Object bookBag(JsonObject body) {
        String id = str(body, "id");
        JsonElement bag = id == null ? null : shelf("bookbags").getAsJsonObject().get(id);
        if (bag == null) {
            return error(2, "no book bag " + id);
        }
        List<String> list = new ArrayList<>();
        for (JsonElement e : bag.getAsJsonObject().getAsJsonArray("ids")) {
            list.add(e.getAsString());
        }
        return ok(bookList(list));
    }

    /** For each book asked that the data knows: its chapter count and update dates. */
    private Object booksUpdate(JsonObject body) {
        String ids = str(body, "ids");
        if (ids == null) {
            return error(2, "no ids");
        }
        JsonObject updates = shelf("updates").getAsJsonObject();
        JsonArray books = bookList(java.util.Arrays.asList(ids.split(":::"))).getAsJsonArray("books");
        JsonArray out = new JsonArray();
        for (JsonElement e : books) {
            JsonObject b = e.getAsJsonObject();
            String id = b.get("id").getAsString();
            JsonObject info = new JsonObject();
            info.addProperty("bookId", id);
            info.addProperty("lastChapterCount", b.get("chapterCount").getAsInt());
            JsonObject u = updates.getAsJsonObject(id);
            info.addProperty("chapterUpdateDate", u == null ? 0L : u.get("chapterUpdateDate").getAsLong());
            info.addProperty("lastUpdateDate", u == null ? 0L : u.get("lastUpdateDate").getAsLong());
            out.add(info);
        }
        return ok(out);
    }
    // ---- buying ----
    // Gold and coupons per user (from users.json goldNum and buy.json coupons), the chapters each user
    // owns, recharge orders, VIP end times and video-unlock state are kept in memory. The server alone
    // decides: a buy with too little balance is refused (code 3, data {needGold}), the content of a paid
    // chapter is served only to its owner, and an order counts as paid only once the payment platform's
    // notice came (payOrder, which no payment stand-in calls).

    /** uid -> {gold, coupon} */
    private final Map<String, int[]> balances = new ConcurrentHashMap<>();
    /** "uid/bookId" -> ids of the chapters bought or unlocked */
    private final Map<String, Set<String>> owned = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private final Map<String, Long> vipEnd = new ConcurrentHashMap<>();
    /** uid -> {videos left, last watch time} */
    private final Map<String, long[]> unlockState = new ConcurrentHashMap<>();
    private final Set<String> usedRewardIds = ConcurrentHashMap.newKeySet();
    private final java.util.concurrent.atomic.AtomicLong orderCounter = new java.util.concurrent.atomic.AtomicLong(1000);

    /** {gold, coupon} of a user; the array is the stored one (synchronize on it to change it). */
    public int[] balance(String uid) {
        return balances.computeIfAbsent(uid.toLowerCase(), k -> {
            int gold = 0;
            for (JsonElement e : data("users").getAsJsonArray()) {
                JsonObject u = e.getAsJsonObject();
                if (u.get("id").getAsString().equalsIgnoreCase(k) && u.has("goldNum")) {
                    gold = u.get("goldNum").getAsInt();
                }
            }
            JsonObject coupons = data("buy").getAsJsonObject().getAsJsonObject("coupons");
            int coupon = 0;
            for (Map.Entry<String, JsonElement> c : coupons.entrySet()) {
                if (c.getKey().equalsIgnoreCase(k)) {
                    coupon = c.getValue().getAsInt();
                }
            }
            return new int[]{gold, coupon};
        });
    }

    /** The chapter ids a user owns in a book. */
    public Set<String> owned(String uid, String bookId) {
        return owned.computeIfAbsent(uid.toLowerCase() + "/" + bookId, k -> ConcurrentHashMap.newKeySet());
    }

    /** The payment platform's notice that an order was paid: the order's gold goes to its user, once. */
    public boolean payOrder(String orderId) {
        JsonObject order = orders.get(orderId);
        if (order == null) {
            return false;
        }
        synchronized (order) {
            if (order.get("paid").getAsBoolean()) {
                return false;
            }
            order.addProperty("paid", true);
        }
        int[] b = balance(order.get("uid").getAsString());
        synchronized (b) {
            b[0] += order.get("goldNum").getAsInt();
        }
        return true;
    }

    private JsonObject bookData(String bookId) {
        for (JsonElement e : data("books").getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(bookId)) {
                return e.getAsJsonObject();
            }
        }
        throw new NoSuchElementException("no book " + bookId);
    }

    private static JsonArray chaptersOf(JsonObject book) {
        return book.has("chapters") ? book.getAsJsonArray("chapters") : new JsonArray();
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /** A chapter's price under the book's offer: the offer price when lower, else the discount (percent, rounded up). */
    private static int priceOf(JsonObject book, JsonObject chapter) {
        int coin = intOf(chapter, "coin");
        if (coin <= 0) {
            return 0;
        }
        int offer = intOf(book, "preferentialChapterPrice");
        int discount = intOf(book, "discount");
        if (offer > 0) {
            return Math.min(coin, offer);
        }
        if (discount > 0 && discount < 100) {
            return (coin * discount + 99) / 100;
        }
        return coin;
    }

    private boolean vipFree(String uid, JsonObject book) {
        return intOf(book, "payWay") == 3 && vipEnd.getOrDefault(uid.toLowerCase(), 0L) > System.currentTimeMillis();
    }

    private Object notSignedIn() {
        return error(2, "wrong user or password");
    }

    private Object chapterList(JsonObject body) {
        JsonObject book = bookData(str(body, "bookId"));
        JsonArray out = new JsonArray();
        int index = 1;
        for (JsonElement e : chaptersOf(book)) {
            JsonObject c = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("id", c.get("id").getAsString());
            item.addProperty("title", c.get("title").getAsString());
            item.addProperty("chapterIndex", index++);
            item.addProperty("coin", intOf(c, "coin"));
            out.add(item);
        }
        return ok(out);
    }

    private JsonObject chapterData(JsonObject book, String chapterId) {
        for (JsonElement e : chaptersOf(book)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(chapterId)) {
                return e.getAsJsonObject();
            }
        }
        throw new NoSuchElementException("no chapter " + chapterId);
    }

    /** The text of a chapter: free ones for anyone signed in, paid ones only for their owner (or a VIP on a VIP book). */
    private Object chapterContent(JsonObject body) {
        // free chapters are served to anyone; a paid one only to a user who owns it or reads it free as VIP
        JsonObject u = user(body);
        JsonObject book = bookData(str(body, "bookId"));
        JsonObject chapter = chapterData(book, str(body, "chapterId"));
        if (intOf(chapter, "coin") > 0 && (u == null || !vipFree(u.get("id").getAsString(), book)
                && !owned(u.get("id").getAsString(), book.get("id").getAsString()).contains(chapter.get("id").getAsString()))) {
            return error(5, "chapter not bought");
        }
        JsonObject data = new JsonObject();
        data.addProperty("chapterId", chapter.get("id").getAsString());
        data.addProperty("title", chapter.get("title").getAsString());
        data.addProperty("content", chapter.has("content") ? chapter.get("content").getAsString() : "");
        return ok(data);
    }

    private JsonObject balanceJson(String uid) {
        int[] b = balance(uid);
        JsonObject data = new JsonObject();
        synchronized (b) {
            data.addProperty("goldNum", b[0]);
            data.addProperty("coupon", b[1]);
        }
        return data;
    }

    private Object userBalance(JsonObject body) {
        JsonObject u = user(body);
        return u == null ? notSignedIn() : ok(balanceJson(u.get("id").getAsString()));
    }

    private Object boughtChapters(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return notSignedIn();
        }
        JsonArray ids = new JsonArray();
        for (String id : owned(u.get("id").getAsString(), str(body, "bookId"))) {
            ids.add(id);
        }
        JsonObject data = new JsonObject();
        data.add("chapterIds", ids);
        return ok(data);
    }

    /**
     * Takes cost from the balance, coupons first, if it covers it. Returns null when taken,
     * else the refusal (code 3, data {needGold: cost}).
     */
    private Object charge(String uid, int cost) {
        int[] b = balance(uid);
        synchronized (b) {
            if (b[0] + b[1] < cost) {
                Map<String, Object> refusal = error(3, "insufficient gold");
                JsonObject need = new JsonObject();
                need.addProperty("needGold", cost);
                refusal.put("data", need);
                return refusal;
            }
            int fromCoupon = Math.min(b[1], cost);
            b[1] -= fromCoupon;
            b[0] -= cost - fromCoupon;
        }
        return null;
    }

    private Object buyChapter(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return notSignedIn();
        }
        String uid = u.get("id").getAsString();
        JsonObject book = bookData(str(body, "bookId"));
        String bookId = book.get("id").getAsString();
        JsonObject chapter = chapterData(book, str(body, "chapterId"));
        String chapterId = chapter.get("id").getAsString();
        int cost = 0;
        Set<String> mine = owned(uid, bookId);
        synchronized (mine) {
            if (!mine.contains(chapterId) && !vipFree(uid, book)) {
                cost = priceOf(book, chapter);
                Object refusal = charge(uid, cost);
                if (refusal != null) {
                    return refusal;
                }
            }
            mine.add(chapterId);
        }
        JsonObject data = balanceJson(uid);
        data.addProperty("chapterId", chapterId);
        data.addProperty("chapterIndex", indexOf(book, chapterId));
        data.addProperty("costGold", cost);
        return ok(data);
    }

    private static int indexOf(JsonObject book, String chapterId) {
        int i = 1;
        for (JsonElement e : chaptersOf(book)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(chapterId)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /** Buys the listed chapters together: the owned and free ones cost nothing, the rest their offer price. */
    private Object buyBatch(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return notSignedIn();
        }
        String uid = u.get("id").getAsString();
        JsonObject book = bookData(str(body, "bookId"));
        String bookId = book.get("id").getAsString();
        JsonArray ids = body.getAsJsonArray("chapterIds");
        if (ids == null || ids.size() == 0) {
            return error(2, "no chapters");
        }
        Set<String> mine = owned(uid, bookId);
        JsonArray bought = new JsonArray();
        int cost = 0;
        synchronized (mine) {
            boolean vip = vipFree(uid, book);
            for (JsonElement e : ids) {
                JsonObject chapter = chapterData(book, e.getAsString());
                bought.add(chapter.get("id").getAsString());
                if (!vip && !mine.contains(chapter.get("id").getAsString())) {
                    cost += priceOf(book, chapter);
                }
            }
            Object refusal = charge(uid, cost);
            if (refusal != null) {
                return refusal;
            }
            for (JsonElement e : bought) {
                mine.add(e.getAsString());
            }
        }
        JsonObject data = balanceJson(uid);
        data.add("chapterIds", bought);
        data.addProperty("costGold", cost);
        data.addProperty("allFree", cost == 0);
        return ok(data);
    }

    /**
     * Buys a book sold whole (payWay 2) at its price: all its chapters become the user's. Nothing is
     * charged when every paid chapter is owned already. buyType must be the book's pay way.
     */
    private Object buyBook(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return notSignedIn();
        }
        String uid = u.get("id").getAsString();
        JsonObject book = bookData(str(body, "bookId"));
        String bookId = book.get("id").getAsString();
        if (intOf(book, "payWay") != 2 || intOf(body, "buyType") != 2) {
            return error(2, "not sold whole");
        }
        Set<String> mine = owned(uid, bookId);
        JsonArray bought = new JsonArray();
        int cost = 0;
        synchronized (mine) {
            for (JsonElement e : chaptersOf(book)) {
                JsonObject chapter = e.getAsJsonObject();
                bought.add(chapter.get("id").getAsString());
                if (intOf(chapter, "coin") > 0 && !mine.contains(chapter.get("id").getAsString())) {
                    cost = intOf(book, "price");
                }
            }
            Object refusal = charge(uid, cost);
            if (refusal != null) {
                return refusal;
            }
            for (JsonElement e : bought) {
                mine.add(e.getAsString());
            }
        }
        JsonObject data = balanceJson(uid);
        data.addProperty("userID", uid);
        data.addProperty("bookId", bookId);
        data.add("chapterIds", bought);
        data.addProperty("costGold", cost);
        return ok(data);
    }

    private long[] unlockStateOf(String uid) {
        JsonObject conf = data("buy").getAsJsonObject().getAsJsonObject("unlock");
        return unlockState.computeIfAbsent(uid.toLowerCase(), k -> new long[]{intOf(conf, "videoNum"), 0L});
    }

    private Object unlockConfig(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return notSignedIn();
        }
        JsonObject conf = data("buy").getAsJsonObject().getAsJsonObject("unlock").deepCopy();
        long[] state = unlockStateOf(u.get("id").getAsString());
        synchronized (state) {
            conf.addProperty("videoNum", state[0]);
            conf.addProperty("nearWatchTime", state[1]);
        }
        conf.addProperty("resetData", false);
        return ok(conf);
    }

    /**
     * Unlocks up to chapterNum chapters for one watched reward video. Each reward id counts once; a user
     * without videos left, or asking again before the interval has passed, is refused.
     */
    private Object unlockChapters(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return notSignedIn();
        }
        String uid = u.get("id").getAsString();
        String uuid = str(body, "uuid");
        JsonArray ids = body.getAsJsonArray("chapterIds");
        if (uuid == null || uuid.isEmpty() || ids == null || ids.size() == 0) {
            return error(2, "no reward id or chapters");
        }
        JsonObject conf = data("buy").getAsJsonObject().getAsJsonObject("unlock");
        JsonObject book = bookData(str(body, "bookId"));
        long[] state = unlockStateOf(uid);
        JsonArray unlocked = new JsonArray();
        synchronized (state) {
            if (state[0] <= 0) {
                return error(5, "no videos left");
            }
            if (System.currentTimeMillis() - state[1] < intOf(conf, "intervalMinutes") * 60000L) {
                return error(6, "too soon");
            }
            if (!usedRewardIds.add(uuid)) {
                return error(4, "reward used");
            }
            state[0]--;
            state[1] = System.currentTimeMillis();
            Set<String> mine = owned(uid, book.get("id").getAsString());
            for (JsonElement e : ids) {
                if (unlocked.size() >= intOf(conf, "chapterNum")) {
                    break;
                }
                String id = chapterData(book, e.getAsString()).get("id").getAsString();
                mine.add(id);
                unlocked.add(id);
            }
        }
        JsonObject data = new JsonObject();
        data.add("chapterIds", unlocked);
        data.addProperty("count", unlocked.size());
        return ok(data);
    }

    /** A recharge order for a product, paid through the channel (alipay, unionpay or wechat). */
    private Object rechargeOrder(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return notSignedIn();
        }
        String productId = str(body, "productId");
        String channel = str(body, "channel");
        JsonObject product = null;
        for (JsonElement e : data("buy").getAsJsonObject().getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(productId)) {
                product = e.getAsJsonObject();
            }
        }
        if (product == null) {
            return error(2, "no product " + productId);
        }
        String orderId = "R" + orderCounter.incrementAndGet();
        JsonObject order = new JsonObject();
        order.addProperty("orderId", orderId);
        order.addProperty("uid", u.get("id").getAsString());
        order.addProperty("productId", productId);
        order.addProperty("productName", product.get("name").getAsString());
        order.addProperty("money", product.get("money").getAsFloat());
        order.addProperty("goldNum", product.get("goldNum").getAsInt());
        order.addProperty("channel", channel);
        order.addProperty("paid", false);
        JsonObject answer = order.deepCopy();
        answer.remove("uid");
        answer.remove("paid");
        if ("alipay".equals(channel)) {
            answer.addProperty("orderInfo", "out_trade_no=" + orderId + "&total_amount=" + product.get("money").getAsString()
                    + "&subject=" + product.get("name").getAsString());
        } else if ("unionpay".equals(channel)) {
            // The tn is built from the order id in this stub; in UnionPay's payment flow the
            // transaction number is issued by UnionPay's gateway.
            answer.addProperty("tn", "TN" + orderId);
            answer.addProperty("serverMode", "01");
        } else if ("wechat".equals(channel)) {
            answer.addProperty("appId", "wx0000000000000000");
            answer.addProperty("partnerId", "1900000000");
            answer.addProperty("prepayId", "wx" + orderId);
            answer.addProperty("nonceStr", Long.toHexString(orderId.hashCode() & 0xffffffffL));
            answer.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            answer.addProperty("packageValue", "Sign=WXPay");
            // The sign is the hex of a Java String hashCode, not a WeChat Pay signature, which is
            // MD5 or HMAC-SHA256 over the sorted parameters and the merchant key.
            answer.addProperty("sign", Integer.toHexString((orderId + channel).hashCode()));
        } else {
            return error(2, "unknown channel " + channel);
        }
        orders.put(orderId, order);
        return ok(answer);
    }

    private Object rechargeStatus(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return notSignedIn();
        }
        JsonObject order = orders.get(String.valueOf(str(body, "orderId")));
        if (order == null || !order.get("uid").getAsString().equalsIgnoreCase(u.get("id").getAsString())) {
            return error(2, "no order");
        }
        JsonObject data = balanceJson(u.get("id").getAsString());
        data.addProperty("orderId", order.get("orderId").getAsString());
        data.addProperty("paid", order.get("paid").getAsBoolean());
        data.addProperty("orderGold", order.get("goldNum").getAsInt());
        data.addProperty("money", order.get("money").getAsFloat());
        return ok(data);
    }

    private Object vipOpen(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return notSignedIn();
        }
        String uid = u.get("id").getAsString();
        JsonObject plan = null;
        for (JsonElement e : data("buy").getAsJsonObject().getAsJsonArray("vipPlans")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(str(body, "planId"))) {
                plan = e.getAsJsonObject();
            }
        }
        if (plan == null) {
            return error(2, "no plan");
        }
        Object refusal = charge(uid, plan.get("gold").getAsInt());
        if (refusal != null) {
            return refusal;
        }
        long now = System.currentTimeMillis();
        long end = vipEnd.merge(uid.toLowerCase(), now + plan.get("days").getAsLong() * 86400000L,
                (old, add) -> Math.max(old, now) + (add - now));
        JsonObject data = balanceJson(uid);
        data.addProperty("vipEndTime", end);
        return ok(data);
    }

    private Object vipInfo(JsonObject body) {
        JsonObject u = user(body);
        if (u == null) {
            return notSignedIn();
        }
        JsonObject data = new JsonObject();
        data.addProperty("vipEndTime", vipEnd.getOrDefault(u.get("id").getAsString().toLowerCase(), 0L));
        return ok(data);
    }

    // ---- the reading screen ----

    /**
     * A book's rewards (tips), from its "rewards" list ({user, coin}):
     * {awardUserTotal (distinct users), awardCoinTotal, ranking (0: not ranked)}.
     */
    private Object bookReward(JsonObject body) {
        JsonObject book = bookData(str(body, "bookId"));
        JsonArray rewards = book.has("rewards") ? book.getAsJsonArray("rewards") : new JsonArray();
        Set<String> users = new HashSet<>();
        int coins = 0;
        for (JsonElement e : rewards) {
            JsonObject r = e.getAsJsonObject();
            users.add(r.get("user").getAsString());
            coins += intOf(r, "coin");
        }
        JsonObject data = new JsonObject();
        data.addProperty("ranking", 0);
        data.addProperty("awardUserTotal", users.size());
        data.addProperty("awardCoinTotal", coins);
        return ok(data);
    }

    /** {url}: the short link that stands for a page in a share card, computed from the page's address. */
    private Object shareUrl(JsonObject body) {
        if (!body.has("url")) {
            return error(2, "no url");
        }
        JsonObject data = new JsonObject();
        data.addProperty("url", url() + "/s/" + Integer.toHexString(body.get("url").getAsString().hashCode()));
        return ok(data);
    }

    /** Comment counts of chapters: {chapterId: number of entries in the chapter's "comments" list}, over all books. */
    private Object commentCount(JsonObject body) {
        JsonArray ids = body.getAsJsonArray("chapterIds");
        if (ids == null) {
            return error(2, "no chapterIds");
        }
        Set<String> wanted = new HashSet<>();
        for (JsonElement e : ids) {
            wanted.add(e.getAsString());
        }
        JsonObject data = new JsonObject();
        for (JsonElement b : data("books").getAsJsonArray()) {
            for (JsonElement c : chaptersOf(b.getAsJsonObject())) {
                JsonObject chapter = c.getAsJsonObject();
                String id = chapter.get("id").getAsString();
                if (wanted.contains(id) && !data.has(id)) {
                    data.addProperty(id, chapter.has("comments") ? chapter.getAsJsonArray("comments").size() : 0);
                }
            }
        }
        for (String id : wanted) {
            if (!data.has(id)) {
                data.addProperty(id, 0);
            }
        }
        return ok(data);
    }

    /** The comments of a book's chapter: its "comments" list ({user, content}), oldest first. */
    private Object commentList(JsonObject body) {
        JsonObject chapter = chapterData(bookData(str(body, "bookId")), str(body, "chapterId"));
        return ok(chapter.has("comments") ? chapter.getAsJsonArray("comments") : new JsonArray());
    }
}
