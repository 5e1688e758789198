// Stand-in for the app's backend (it can't be had here): a small server on this machine, state in
// memory, answering the calls the app makes. Start: see the README; arguments: [port] [DIALOG data].
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    public static final int PORT = 18080;

    static class User {
        String guid = UUID.randomUUID().toString();
        String sessionId = UUID.randomUUID().toString();
        String tsfid = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        String pwd = Integer.toHexString(RANDOM.nextInt());
        int transferCount = 0;
    }

    static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, User> users = new ConcurrentHashMap<>();
    /** Every receipt the purchase call has recorded, as sent. */
    public final List<JsonObject> receipts = new ArrayList<>();
    /** The DIALOG data that turnon answers with, or null for OK; one of type NOTICE rides on user info's OK instead. */
    public volatile String notice;
    private final HttpServer server;

    public Backend(int port, String notice) throws IOException {
        this.notice = notice;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The transfer id and password of the user with this guid. */
    public String[] transferPair(String guid) {
        User user = users.get(guid);
        return new String[] {user.tsfid, user.pwd};
    }

    protected void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Object answer;
        synchronized (this) {
            switch (path) {
                case "/turnon": answer = turnon(exchange); break;
                case "/create_user": answer = createUser(); break;
                case "/userinfo": answer = userInfo(exchange.getRequestHeaders().getFirst("CLIENTGUID")); break;
                case "/transfer": answer = transfer(request); break;
                case "/purchase": answer = purchase(exchange.getRequestHeaders().getFirst("SESSIONID"), request); break;
                case "/index": case "/reauth": case "/transfer_page": answer = page(path, query); break;
                default: answer = null;
            }
        }
        byte[] bytes = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject answer(String result, JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("result", result);
        if (data != null) {
            json.add("data", data);
        }
        return json;
    }

    private JsonObject turnon(HttpExchange exchange) {
        if (notice != null && !isNotice()) {
            return answer("DIALOG", JsonParser.parseString(notice));
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JsonObject urls = new JsonObject();
        urls.addProperty("index", base + "/index?guid=[%GUID%]&tsfc=[%TSFC%]&devtoken=[%DEVTOKEN%]");
        urls.addProperty("create_user", base + "/create_user");
        urls.addProperty("userinfo", base + "/userinfo");
        urls.addProperty("transfer", base + "/transfer");
        urls.addProperty("purchase", base + "/purchase");
        urls.addProperty("reauth", base + "/reauth?guid=[%GUID%]&");
        urls.addProperty("transfer_page", base + "/transfer_page?guid=[%GUID%]");
        JsonObject data = new JsonObject();
        data.add("urls", urls);
        data.addProperty("app_name", "davr");
        return answer("OK", data);
    }

    private JsonObject createUser() {
        User user = new User();
        users.put(user.guid, user);
        JsonObject data = new JsonObject();
        data.addProperty("guid", user.guid);
        return answer("OK", data);
    }

    private JsonObject userData(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("guid", user.guid);
        data.addProperty("transfer_count", user.transferCount);
        data.addProperty("session_id", user.sessionId);
        return data;
    }

    private JsonObject userInfo(String guid) {
        User user = guid == null ? null : users.get(guid);
        if (user == null) {
            return answer("NG", null);
        }
        JsonObject answer = answer("OK", userData(user));
        if (isNotice()) {
            answer.add("dialog_data", JsonParser.parseString(notice));
        }
        return answer;
    }

    private boolean isNotice() {
        return notice != null && string(JsonParser.parseString(notice).getAsJsonObject(), "type").equals("NOTICE");
    }

    private JsonObject transfer(JsonObject request) {
        for (User user : users.values()) {
            if (user.tsfid.equals(string(request, "tsfid")) && user.pwd.equals(string(request, "pwd"))) {
                user.transferCount++;
                user.sessionId = UUID.randomUUID().toString();
                return answer("OK", userData(user));
            }
        }
        return answer("NG", null);
    }

    private JsonObject purchase(String sessionId, JsonObject request) {
        String guid = "";
        for (User user : users.values()) {
            if (user.sessionId.equals(sessionId)) {
                guid = user.guid;
            }
        }
        String decoded = new String(Base64.getMimeDecoder().decode(string(request, "receipt_list")), StandardCharsets.UTF_8);
        JsonArray list = new JsonArray();
        for (JsonElement element : JsonParser.parseString(decoded).getAsJsonArray()) {
            JsonObject receipt = element.getAsJsonObject();
            receipts.add(receipt);
            JsonObject item = new JsonObject();
            item.addProperty("receipt_id", string(receipt, "receipt_id"));
            item.addProperty("identifier", string(receipt, "identifier"));
            item.addProperty("guid", guid);
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return answer("OK", data);
    }

    private String page(String path, String query) {
        String guid = "";
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith("guid=")) {
                guid = pair.substring(5);
            }
        }
        User user = users.get(guid);
        String text = user == null ? "unknown user" : "user " + user.guid + ", transfer count " + user.transferCount;
        if (user != null && path.equals("/index")) {
            text += "<br>transfer id " + user.tsfid + ", password " + user.pwd;
        }
        return "<html><body><h1>" + path.substring(1) + "</h1><p>" + text + "</p></body></html>";
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new Backend(port, args.length > 1 ? args[1] : null);
        System.out.println("backend stand-in on http://localhost:" + port + "/turnon");
    }
}
