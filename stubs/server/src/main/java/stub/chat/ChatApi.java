package stub.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stands in for the chat service's resources (rooms, messages, users, bans, sticker packs) and its
 * sessions, kept in memory and seeded from chat-seed.json (stubs/server/src/main/resources). REST and the WebSocket both
 * hand requests to {@link #handle}; changes are pushed as signals through {@link Signals}.
 */
final class ChatApi {
    static final int PUSH = 2, DELETE = 3;

    /** Pushes a signal to every open socket whose user passes {@code toUser}. */
    interface Signals {
        void send(Predicate<Long> toUser, int op, List<String> path, Function<Long, Object> payloadFor);

        boolean isOnline(long userId);
    }

    static final class Session {
        final String token;
        final int seed;
        final long userId;

        Session(String token, int seed, long userId) {
            this.token = token;
            this.seed = seed;
            this.userId = userId;
        }
    }

    /** Status 200/201/204 carry a body (null for none); 400/403/404 carry an error text. */
    static final class Reply {
        final int status;
        final Object body;
        final String error;

        private Reply(int status, Object body, String error) {
            this.status = status;
            this.body = body;
            this.error = error;
        }

        static Reply ok(Object body) {
            return new Reply(body == null ? 204 : 200, body, null);
        }

        static Reply error(int status, String error) {
            return new Reply(status, null, error);
        }
    }

    private static final class User {
        long id, version = 1, banVersion = 1;
        String identity, role, displayName, avatarUrl;
        Instant createdOn, updatedOn, banCreatedOn, banUpdatedOn;
        boolean banned;
    }

    private static final class Room {
        long id, version = 1, listPosition, nextMessageId = 1;
        String title, description, avatarUrl, featuredImageUrl, status;
        boolean featured;
        Instant createdOn, updatedOn;
        final Set<Long> participants = new HashSet<>(), subscribers = new HashSet<>();
        final TreeMap<Long, Message> messages = new TreeMap<>();
    }

    private static final class Message {
        long id, roomId, senderId, version = 1;
        boolean sticky;
        Instant sentOn, updatedOn;
        Map<String, Object> content;
        final Set<Long> flaggedBy = new HashSet<>();
    }

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Whole JSON numbers read as Long, so they go out as ints again. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final TreeMap<Long, Room> rooms = new TreeMap<>();
    private final List<Map<String, Object>> packs = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Instant started = Instant.now();
    private long nextUserId = 1, nextRoomId = 1;
    private Signals signals;

    ChatApi(Reader seedJson) {
        JsonObject seed = GSON.fromJson(seedJson, JsonObject.class);
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User user = newUser(o.get("id").getAsLong(), str(o, "identity"), str(o, "display_name"),
                    str(o, "avatar_image_url"));
            user.role = str(o, "role");
        }
        for (JsonElement e : seed.getAsJsonArray("rooms")) {
            JsonObject o = e.getAsJsonObject();
            Room room = new Room();
            room.id = o.get("id").getAsLong();
            room.title = str(o, "title");
            room.description = str(o, "description");
            room.avatarUrl = str(o, "avatar_image_url");
            room.featuredImageUrl = str(o, "featured_image_url");
            room.status = str(o, "status");
            room.featured = o.get("featured").getAsBoolean();
            room.listPosition = o.get("list_position").getAsLong();
            room.createdOn = room.updatedOn = started;
            rooms.put(room.id, room);
            nextRoomId = Math.max(nextRoomId, room.id + 1);
            for (JsonElement m : o.getAsJsonArray("messages")) {
                JsonObject mo = m.getAsJsonObject();
                addMessage(room, mo.get("sender_id").getAsLong(),
                        content("body", "text/plain", null, str(mo, "text")));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("resource_packs")) {
            JsonObject pack = e.getAsJsonObject().deepCopy();
            stamp(pack);
            JsonArray items = pack.getAsJsonArray("resources");
            for (JsonElement item : items) {
                stamp(item.getAsJsonObject());
                item.getAsJsonObject().add("resource_pack_id", pack.get("id"));
            }
            packs.add(GSON.fromJson(pack, Map.class));
        }
    }

    void setSignals(Signals signals) {
        this.signals = signals;
    }

    // ---------------------------------------------------------------- sessions

    /** Finds or makes the chat user of an identity and opens a session for it. */
    synchronized Map<String, Object> login(String identity, String displayName, String avatarUrl) {
        User user = null;
        for (User u : users.values()) {
            if (identity.equals(u.identity)) user = u;
        }
        if (user == null) user = newUser(nextUserId, identity, displayName, avatarUrl);

        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        int seed = 0;
        while (seed == 0) seed = RANDOM.nextInt();
        sessions.put(token, new Session(token, seed, user.id));

        Instant now = Instant.now();
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("id", 1);
        app.put("name", "Velritec");
        app.put("created_on", iso(started));
        app.put("updated_on", iso(started));
        app.put("version", 1);
        Map<String, Object> auth = new LinkedHashMap<>();
        auth.put("token", token);
        auth.put("seed", seed);
        auth.put("app_user_id", user.id);
        auth.put("app_id", 1);
        auth.put("app", app);
        auth.put("platform", "android");
        auth.put("role", user.role != null ? user.role : "user");
        auth.put("version", 1);
        auth.put("created_on", iso(now));
        auth.put("updated_on", iso(now));
        auth.put("expires_on", iso(now.plusSeconds(30L * 24 * 3600)));
        auth.put("user", user(user));
        return auth;
    }

    /** The session of a token whose seed matches, or null. */
    synchronized Session session(String token, String seed) {
        Session session = session(token);
        return session != null && String.valueOf(session.seed).equals(seed) ? session : null;
    }

    /** The session of a token, or null. */
    synchronized Session session(String token) {
        return token != null ? sessions.get(token) : null;
    }

    // ---------------------------------------------------------------- resources

    synchronized Reply handle(Session session, String method, List<String> path, Map<String, String> params,
                              Object payload) {
        User me = users.get(session.userId);
        int n = path.size();
        String head = n > 0 ? path.get(0) : "";
        if (head.equals("resources") && n == 1) {
            return method.equals("GET") ? Reply.ok(packs) : unsupported();
        }
        if (n < 2 && !(head.equals("rooms") && n == 1)) return Reply.error(404, "No such resource");
        if (head.equals("users")) {
            User user = users.get(number(path.get(1)));
            if (user == null) return Reply.error(404, "No such user");
            if (n == 2) return userResource(me, user, method, payload);
            if (n == 3 && path.get(2).equals("ban")) return banResource(me, user, method, payload);
            return Reply.error(404, "No such resource");
        }
        if (!head.equals("rooms")) return Reply.error(404, "No such resource");
        if (n == 1 && method.equals("POST")) {
            if (!isAdmin(me)) return Reply.error(403, "Not allowed");
            Room room = new Room();
            room.id = nextRoomId++;
            room.status = "active";
            room.title = "Room " + room.id;
            room.avatarUrl = "https://app.chat-service.example/art/room-" + room.id + ".png";
            room.listPosition = room.id;
            room.createdOn = Instant.now();
            return saveRoom(me, room, payload);
        }
        if (n == 1) {
            if (!method.equals("GET")) return unsupported();
            List<Object> list = new ArrayList<>();
            rooms.values().stream().sorted((a, b) -> Long.compare(a.listPosition, b.listPosition))
                    .forEach(r -> list.add(room(r, me.id)));
            return Reply.ok(list);
        }
        Room room = rooms.get(number(path.get(1)));
        if (room == null) return Reply.error(404, "Room " + path.get(1) + " does not exist");
        if (n == 2) return roomResource(me, room, method, payload);
        String sub = path.get(2);
        if (n == 3 && sub.equals("count")) {
            return method.equals("GET") ? Reply.ok(counts(room)) : unsupported();
        }
        if (sub.equals("participants") || sub.equals("subscribers")) {
            Set<Long> members = sub.equals("participants") ? room.participants : room.subscribers;
            if (n == 3) {
                if (!method.equals("GET")) return unsupported();
                List<Object> list = new ArrayList<>();
                for (Long id : members) list.add(user(users.get(id)));
                return Reply.ok(list);
            }
            if (n != 4) return Reply.error(404, "No such resource");
            User member = users.get(number(path.get(3)));
            if (member == null) return Reply.error(404, "No such user");
            if (member != me && !isAdmin(me)) return Reply.error(403, "Not allowed");
            if (method.equals("POST")) members.add(member.id);
            else if (method.equals("DELETE")) members.remove(member.id);
            else return unsupported();
            signals.send(u -> true, PUSH, Arrays.asList("rooms", String.valueOf(room.id), "count"),
                    u -> counts(room));
            return Reply.ok(null);
        }
        if (sub.equals("messages")) {
            if (n == 3 && method.equals("GET")) return Reply.ok(page(room, params));
            if (n == 3 && method.equals("POST")) return post(me, room, payload);
            if (n == 5 && path.get(4).equals("flag") && method.equals("POST")) {
                Message message = room.messages.get(number(path.get(3)));
                if (message == null) return Reply.error(404, "No such message");
                message.flaggedBy.add(me.id);
                return Reply.ok(null);
            }
            return n == 3 ? unsupported() : Reply.error(404, "No such resource");
        }
        return Reply.error(404, "No such resource");
    }

    private Reply userResource(User me, User user, String method, Object payload) {
        if (method.equals("GET")) return Reply.ok(user(user));
        if (!method.equals("PUT")) return unsupported();
        if (user != me && !isAdmin(me)) return Reply.error(403, "Not allowed");
        Map<?, ?> fields = payload instanceof Map ? (Map<?, ?>) payload : Collections.emptyMap();
        Object name = fields.get("display_name");
        if (name != null) {
            if (name.toString().trim().isEmpty()) return Reply.error(400, "display_name is blank");
            user.displayName = name.toString();
        }
        if (fields.containsKey("avatar_image_url")) {
            Object url = fields.get("avatar_image_url");
            user.avatarUrl = url != null ? url.toString() : null;
        }
        user.version++;
        user.updatedOn = Instant.now();
        return Reply.ok(user(user));
    }

    private Reply banResource(User me, User user, String method, Object payload) {
        if (method.equals("GET")) return Reply.ok(ban(user));
        if (!method.equals("PUT")) return unsupported();
        if (!isAdmin(me)) return Reply.error(403, "Not allowed");
        Object banned = payload instanceof Map ? ((Map<?, ?>) payload).get("banned") : null;
        if (!(banned instanceof Boolean)) return Reply.error(400, "banned must be true or false");
        user.banned = (Boolean) banned;
        user.banVersion++;
        user.banUpdatedOn = Instant.now();
        signals.send(u -> u == user.id, PUSH, Arrays.asList("users", String.valueOf(user.id), "ban"),
                u -> ban(user));
        return Reply.ok(ban(user));
    }

    private Reply roomResource(User me, Room room, String method, Object payload) {
        if (method.equals("GET")) return Reply.ok(room(room, me.id));
        if (!method.equals("PUT") && !method.equals("DELETE")) return unsupported();
        if (!isAdmin(me)) return Reply.error(403, "Not allowed");
        if (method.equals("DELETE")) {
            rooms.remove(room.id);
            signals.send(u -> true, DELETE, Arrays.asList("rooms", String.valueOf(room.id)), u -> null);
            return Reply.ok(null);
        }
        return saveRoom(me, room, payload);
    }

    /** Applies the fields of an admin's create or update and pushes the room to every socket. */
    private Reply saveRoom(User me, Room room, Object payload) {
        Map<?, ?> f = payload instanceof Map ? (Map<?, ?>) payload : Collections.emptyMap();
        Object status = f.get("status");
        if (status != null && !Arrays.asList("active", "inactive", "unpublished").contains(status)) {
            return Reply.error(400, "Unknown status " + status);
        }
        if (f.get("title") != null) room.title = f.get("title").toString();
        if (f.get("description") != null) room.description = f.get("description").toString();
        if (f.get("avatar_image_url") != null) room.avatarUrl = f.get("avatar_image_url").toString();
        if (f.get("featured_image_url") != null) room.featuredImageUrl = f.get("featured_image_url").toString();
        if (status != null) room.status = status.toString();
        if (f.get("featured") instanceof Boolean) room.featured = (Boolean) f.get("featured");
        if (f.get("list_position") instanceof Number) room.listPosition = ((Number) f.get("list_position")).longValue();
        if (rooms.containsKey(room.id)) room.version++;
        room.updatedOn = Instant.now();
        rooms.put(room.id, room);
        signals.send(u -> true, PUSH, Arrays.asList("rooms", String.valueOf(room.id)), u -> room(room, u));
        return Reply.ok(room(room, me.id));
    }

    /** Newest {@code limit} messages up to id {@code offset}, oldest first; sticky=true keeps only sticky ones. */
    private List<Object> page(Room room, Map<String, String> params) {
        int limit = params.containsKey("limit") ? (int) Math.max(1, Math.min(200, number(params.get("limit")))) : 50;
        NavigableMap<Long, Message> upTo = params.containsKey("offset")
                ? room.messages.headMap(number(params.get("offset")), true) : room.messages;
        String sticky = params.get("sticky");
        List<Object> page = new ArrayList<>();
        for (Message m : upTo.descendingMap().values()) {
            if (page.size() == limit) break;
            if (!"true".equals(sticky) || m.sticky) page.add(0, message(m));
        }
        return page;
    }

    private Reply post(User me, Room room, Object payload) {
        if (me.banned) return Reply.error(403, "You are banned from posting.");
        Object contents = payload instanceof Map ? ((Map<?, ?>) payload).get("contents") : null;
        if (!(contents instanceof List) || ((List<?>) contents).size() != 1
                || !(((List<?>) contents).get(0) instanceof Map)) {
            return Reply.error(400, "A message needs exactly one content");
        }
        Map<?, ?> c = (Map<?, ?>) ((List<?>) contents).get(0);
        String type = String.valueOf(c.get("type"));
        Object url = c.get("url"), value = c.get("value") != null ? c.get("value") : c.get("name");
        Map<String, Object> content;
        if (type.equals("text/plain") && value != null && !value.toString().trim().isEmpty()) {
            content = content("body", "text/plain", null, value.toString());
        } else if (type.startsWith("image/") && url != null) {
            content = content("image_url", "image/*", url.toString(), null);
        } else if (type.startsWith("sticker/") && url != null) {
            content = content("sticker_url", "sticker/*", url.toString(), value != null ? value.toString() : null);
        } else {
            return Reply.error(400, "Unsupported content " + c);
        }
        Message message = addMessage(room, me.id, content);
        // only an admin pins a message (the app never sends the flag)
        message.sticky = isAdmin(me) && Boolean.TRUE.equals(((Map<?, ?>) payload).get("sticky"));
        Map<String, Object> shape = message(message);
        signals.send(u -> u != me.id && (room.participants.contains(u) || room.subscribers.contains(u)), PUSH,
                Arrays.asList("rooms", String.valueOf(room.id), "messages", String.valueOf(message.id)),
                u -> shape);
        return new Reply(201, shape, null);
    }

    // ---------------------------------------------------------------- shapes

    private Map<String, Object> user(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("version", u.version);
        m.put("display_name", u.displayName);
        m.put("avatar_image_url", u.avatarUrl);
        m.put("created_on", iso(u.createdOn));
        m.put("updated_on", iso(u.updatedOn));
        return m;
    }

    private Map<String, Object> ban(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.id);
        m.put("banned", u.banned);
        m.put("version", u.banVersion);
        m.put("created_on", iso(u.banCreatedOn));
        m.put("updated_on", iso(u.banUpdatedOn));
        return m;
    }

    private Map<String, Object> room(Room r, long userId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.id);
        m.put("version", r.version);
        m.put("title", r.title);
        m.put("description", r.description);
        m.put("avatar_image_url", r.avatarUrl);
        m.put("featured_image_url", r.featuredImageUrl);
        m.put("status", r.status);
        m.put("featured", r.featured);
        m.put("subscribed", r.subscribers.contains(userId));
        m.put("list_position", r.listPosition);
        m.put("created_on", iso(r.createdOn));
        m.put("updated_on", iso(r.updatedOn));
        return m;
    }

    private Map<String, Object> counts(Room r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("active", r.participants.size());
        m.put("online", (int) r.participants.stream().filter(signals::isOnline).count());
        m.put("subscribed", r.subscribers.size());
        return m;
    }

    private static Map<String, Object> message(Message msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", msg.id);
        m.put("version", msg.version);
        m.put("room_id", msg.roomId);
        m.put("sender_id", msg.senderId);
        m.put("sticky", msg.sticky);
        m.put("sent_on", iso(msg.sentOn));
        m.put("updated_on", iso(msg.updatedOn));
        m.put("contents", Collections.singletonList(msg.content));
        return m;
    }

    // ---------------------------------------------------------------- helpers

    private User newUser(long id, String identity, String displayName, String avatarUrl) {
        User user = new User();
        user.id = id;
        user.identity = identity;
        user.displayName = displayName;
        user.avatarUrl = avatarUrl;
        user.createdOn = user.updatedOn = user.banCreatedOn = user.banUpdatedOn = Instant.now();
        users.put(id, user);
        nextUserId = Math.max(nextUserId, id + 1);
        return user;
    }

    private static Message addMessage(Room room, long senderId, Map<String, Object> content) {
        Message message = new Message();
        message.id = room.nextMessageId++;
        message.roomId = room.id;
        message.senderId = senderId;
        message.sentOn = message.updatedOn = Instant.now();
        message.content = content;
        room.messages.put(message.id, message);
        return message;
    }

    private static Map<String, Object> content(String tag, String type, String url, String value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tag", tag);
        m.put("type", type);
        if (url != null) m.put("url", url);
        if (value != null) m.put("value", value);
        return m;
    }

    private void stamp(JsonObject o) {
        o.addProperty("version", 1);
        o.addProperty("created_on", iso(started));
        o.addProperty("updated_on", iso(started));
    }

    private static boolean isAdmin(User user) {
        return "admin".equals(user.role);
    }

    private static Reply unsupported() {
        return Reply.error(400, "Operation not supported");
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String iso(Instant t) {
        return ISO.format(t);
    }
}
