// Working replacement of the app's backend (no server can be had here): answers every path that
// API_Clash posts to, from in-memory state seeded from stubs/data/stub-data.json. Each request is a
// multipart form whose "data" field is JSON; each reply is {"success": ..., "data": {...}}.
// Started by the tests and by the start command, on the port of Main.SERVER_URL's setting.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;

public class StubBackend {

    /** A registered user of the app. */
    public static class User {
        public final String id;
        public final String token;
        public String pushId;
        public String pushToken;
        public final Map<String, String> push = new LinkedHashMap<>();

        User(String id, String token) {
            this.id = id;
            this.token = token;
            push.put("alert_clash", "1");
            push.put("alert_clash_twitter", "0");
            push.put("alert_clash_twitter_timeline", "1");
        }
    }

    /** A message about a clash, or a proposed clash, as it was sent. */
    public static class Sent {
        public final String userId;
        public final Map<String, String> fields = new HashMap<>();
        public final List<byte[]> images;

        Sent(String userId, List<byte[]> images) {
            this.userId = userId;
            this.images = images;
        }
    }

    private static final String[] PUSH_TYPES = {"alert_clash", "alert_clash_twitter", "alert_clash_twitter_timeline"};
    private static StubBackend running;

    public final Map<String, User> users = new HashMap<>();
    public final List<Sent> messages = new ArrayList<>();
    public final List<Sent> proposals = new ArrayList<>();
    /** The last request on each path, as its "data" JSON text. */
    public final Map<String, String> lastRequest = new HashMap<>();

    private final int pageSize;
    private final List<JsonObject> clashs = new ArrayList<>();
    private final JsonObject follows;
    private final Map<String, String> votes = new HashMap<>();
    private final Map<String, Integer> commentVotes = new HashMap<>();
    private final Map<String, String> signals = new HashMap<>();
    /** Each user's random feed order, drawn anew on page 0 and continued by the pages after it. */
    private final Map<String, List<JsonObject>> randomOrders = new HashMap<>();
    private int nextId = 1000;
    private final HttpServer server;

    /** Starts the backend once per class loader, on the port of the clash.server_url setting. */
    public static synchronized StubBackend start() throws IOException {
        if (running == null) {
            URI url = URI.create(System.getProperty("clash.server_url", "http://localhost:8089/"));
            running = new StubBackend(url.getPort());
        }
        return running;
    }

    private StubBackend(int port) throws IOException {
        try (InputStream in = StubBackend.class.getClassLoader().getResourceAsStream("stub-data.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            pageSize = seed.get("page_size").getAsInt();
            for (JsonElement clash : seed.getAsJsonArray("clashs")) {
                clashs.add(clash.getAsJsonObject());
            }
            follows = seed.getAsJsonObject("follows");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/clash/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/clash/".length());
            Map<String, String> fields = new HashMap<>();
            List<byte[]> images = new ArrayList<>();
            FileItemIterator items = new FileUpload().getItemIterator(context(exchange));
            while (items.hasNext()) {
                FileItemStream item = items.next();
                byte[] content = item.openStream().readAllBytes();
                if (item.isFormField()) {
                    fields.put(item.getFieldName(), new String(content, StandardCharsets.UTF_8));
                } else {
                    images.add(content);
                }
            }
            synchronized (this) {
                lastRequest.put(path, fields.get("data"));
                JsonObject data = fields.containsKey("data") ? JsonParser.parseString(fields.get("data")).getAsJsonObject() : null;
                JsonObject answer = data == null ? null : answer(path, data, images);
                reply = new JsonObject();
                reply.addProperty("success", answer != null);
                reply.add("data", answer != null ? answer : new JsonObject());
            }
        } catch (Exception e) {
            reply = new JsonObject();
            reply.addProperty("success", false);
            reply.add("data", new JsonObject());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static RequestContext context(final HttpExchange exchange) {
        return new RequestContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return exchange.getRequestHeaders().getFirst("Content-Type"); }
            @SuppressWarnings("deprecation")
            public int getContentLength() { return -1; }
            public InputStream getInputStream() { return exchange.getRequestBody(); }
        };
    }

    /** The "data" of a successful reply, or null when the request is refused. */
    private JsonObject answer(String path, JsonObject request, List<byte[]> images) {
        JsonObject data = new JsonObject();
        if (path.equals("register_user")) {
            User user = caller(path, request);
            if (user == null) {
                user = new User(String.valueOf(nextId++), UUID.randomUUID().toString());
                users.put(user.id, user);
            }
            data.addProperty("id_user", user.id);
            data.addProperty("access_token", user.token);
            data.add("push", push(user));
            return data;
        }
        User user = caller(path, request);
        if (user == null) return null;
        JsonObject clash = request.has("id_clash") ? clash(text(request, "id_clash")) : null;
        JsonObject comment = request.has("id_comment") ? comment(text(request, "id_comment")) : null;
        switch (path) {
            case "update_push":
                user.pushId = required(request, "push_id");
                user.pushToken = required(request, "push_token");
                data.add("push", push(user));
                return data;
            case "update_push_parameters": {
                int type = Integer.parseInt(required(request, "type"));
                String value = required(request, "value");
                if (type < 1 || type > 3 || !(value.equals("1") || value.equals("0"))) return null;
                user.push.put(PUSH_TYPES[type - 1], value);
                return data;
            }
            case "get_clashs":
            case "get_clashs_twitter": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject c : clashs) {
                    boolean twitter = c.get("clash_type").getAsString().equals("1");
                    boolean certified = c.get("certified_twitter_person1").getAsString().equals("1")
                            || c.get("certified_twitter_person2").getAsString().equals("1");
                    if (twitter == path.equals("get_clashs_twitter") && (certified || !"true".equals(text(request, "certified")))) {
                        list.add(c);
                    }
                }
                if ("true".equals(text(request, "random"))) {
                    String key = user.id + "/" + path + "/" + text(request, "certified");
                    if (request.get("page").getAsInt() == 0 || !randomOrders.containsKey(key)) {
                        Collections.shuffle(list);
                        randomOrders.put(key, list);
                    }
                    list = randomOrders.get(key);
                }
                return page(list, request, "clashs", c -> clashFor(user, c, null));
            }
            case "get_clashs_twitter_my_timeline": {
                required(request, "token");
                required(request, "secret");
                JsonArray followed = follows.getAsJsonArray(required(request, "user_id"));
                if (followed == null) followed = new JsonArray();
                List<JsonObject> list = new ArrayList<>();
                Map<JsonObject, String> followedAccount = new HashMap<>();
                for (JsonObject c : clashs) {
                    for (String side : new String[]{"person1_twitter_id", "person2_twitter_id"}) {
                        if (c.get("clash_type").getAsString().equals("1") && followed.contains(c.get(side)) && !list.contains(c)) {
                            list.add(c);
                            followedAccount.put(c, c.get(side).getAsString());
                        }
                    }
                }
                return page(list, request, "clashs", c -> clashFor(user, c, followedAccount.get(c)));
            }
            case "vote": {
                String person = required(request, "person");
                if (clash == null || !(person.equals("person1") || person.equals("person2"))) return null;
                String side = person.substring(6);
                String before = votes.put(user.id + "/" + text(clash, "id_clash"), side);
                if (before != null) clash.addProperty("count_person" + before, clash.get("count_person" + before).getAsInt() - 1);
                clash.addProperty("count_person" + side, clash.get("count_person" + side).getAsInt() + 1);
                data.add("clash", clashFor(user, clash, null));
                return data;
            }
            case "get_details_clash":
                if (clash == null) return null;
                data.add("clash", clashFor(user, clash, null));
                data.add("details", clash.getAsJsonArray("details"));
                if (clash.has("scroll_to")) data.add("scroll_to", clash.get("scroll_to"));
                return data;
            case "get_comments": {
                if (clash == null) return null;
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement c : clash.getAsJsonArray("comments")) list.add(c.getAsJsonObject());
                final boolean byDate = "date".equals(required(request, "order"));
                list.sort(Comparator.comparingLong((JsonObject c) -> c.get(byDate ? "date" : "upvote").getAsLong()).reversed());
                data = page(list, request, "comments", c -> commentFor(user, c));
                data.add("clash", clashFor(user, clash, null));
                return data;
            }
            case "post_comment": {
                String text = required(request, "comment");
                String username = required(request, "username");
                if (clash == null || text.isEmpty() || username.isEmpty()) return null;
                JsonObject added = new JsonObject();
                added.addProperty("id_comment", String.valueOf(nextId++));
                added.addProperty("username", username);
                added.addProperty("text", text);
                added.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
                added.addProperty("upvote", 0);
                clash.getAsJsonArray("comments").add(added);
                return data;
            }
            case "vote_comment": {
                int value = Integer.parseInt(required(request, "value"));
                if (comment == null || (value != 1 && value != -1)) return null;
                Integer before = commentVotes.put(user.id + "/" + text(comment, "id_comment"), value);
                comment.addProperty("upvote", comment.get("upvote").getAsInt() + value - (before == null ? 0 : before));
                return data;
            }
            case "signal_comment":
                if (comment == null) return null;
                signals.put(user.id + "/" + text(comment, "id_comment"), String.valueOf(nextId++));
                return data;
            case "send_message": {
                String text = required(request, "text");
                if (clash == null || text.isEmpty()) return null;
                Sent sent = new Sent(user.id, images);
                sent.fields.put("id_clash", text(clash, "id_clash"));
                sent.fields.put("text", text);
                messages.add(sent);
                return data;
            }
            case "propose_clash": {
                Sent sent = new Sent(user.id, images);
                for (String field : new String[]{"text", "person1", "person2"}) {
                    if (required(request, field).isEmpty()) return null;
                    sent.fields.put(field, text(request, field));
                }
                proposals.add(sent);
                return data;
            }
            default:
                return null;
        }
    }

    /** Who sends request: a user whose token matches, or for a read one not registered yet; null when refused. */
    private User caller(String path, JsonObject request) {
        User user = users.get(text(request, "id_user"));
        if (user == null && path.startsWith("get_") && "".equals(text(request, "id_user")) && "".equals(text(request, "access_token"))) {
            return new User("", ""); // not registered yet: may read, not write
        }
        return user == null || !user.token.equals(text(request, "access_token")) ? null : user;
    }

    /** One page of list under key, each item as view shows it, with "more" while more remain. */
    private JsonObject page(List<JsonObject> list, JsonObject request, String key, Function<JsonObject, JsonObject> view) {
        int page = request.get("page").getAsInt();
        JsonArray result = new JsonArray();
        for (JsonObject c : list.subList(Math.min(page * pageSize, list.size()), Math.min((page + 1) * pageSize, list.size()))) {
            result.add(view.apply(c));
        }
        JsonObject data = new JsonObject();
        data.add(key, result);
        data.addProperty("more", (page + 1) * pageSize < list.size());
        return data;
    }

    /** A clash without its details and comments, its counts as strings, its last response and this user's vote. */
    private JsonObject clashFor(User user, JsonObject clash, String followedAccount) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> field : clash.entrySet()) {
            if (!field.getKey().equals("details") && !field.getKey().equals("comments") && !field.getKey().equals("scroll_to")) {
                out.addProperty(field.getKey(), field.getValue().getAsString());
            }
        }
        out.addProperty("count_comments", String.valueOf(clash.getAsJsonArray("comments").size()));
        JsonArray details = clash.getAsJsonArray("details");
        out.add("last_response", details.get(details.size() - 1).getAsJsonObject().get("date"));
        String vote = votes.get(user.id + "/" + text(clash, "id_clash"));
        out.addProperty("person", vote == null ? "0" : vote);
        out.add("id_twitter", followedAccount == null ? JsonNull.INSTANCE : new JsonPrimitive(followedAccount));
        return out;
    }

    /** A comment with its score as a string, this user's vote and this user's report. */
    private JsonObject commentFor(User user, JsonObject comment) {
        JsonObject out = comment.deepCopy();
        String key = user.id + "/" + text(comment, "id_comment");
        out.addProperty("upvote", comment.get("upvote").getAsString());
        out.add("value", commentVotes.containsKey(key) ? new JsonPrimitive(String.valueOf(commentVotes.get(key))) : JsonNull.INSTANCE);
        out.add("id_signal", signals.containsKey(key) ? new JsonPrimitive(signals.get(key)) : JsonNull.INSTANCE);
        return out;
    }

    private JsonObject push(User user) {
        JsonObject push = new JsonObject();
        for (Map.Entry<String, String> setting : user.push.entrySet()) {
            push.addProperty(setting.getKey(), setting.getValue());
        }
        return push;
    }

    public synchronized JsonObject clash(String id) {
        for (JsonObject c : clashs) {
            if (text(c, "id_clash").equals(id)) return c;
        }
        return null;
    }

    public synchronized JsonObject comment(String id) {
        for (JsonObject c : clashs) {
            for (JsonElement comment : c.getAsJsonArray("comments")) {
                if (text(comment.getAsJsonObject(), "id_comment").equals(id)) return comment.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A field the request must carry; a missing one refuses the request. */
    private static String required(JsonObject request, String field) {
        String value = text(request, field);
        if (value == null) throw new IllegalArgumentException("missing " + field);
        return value;
    }
}
