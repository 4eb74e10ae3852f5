/*
 * Keeps every account, session, post, follow, message, notification, device and queued push in
 * memory on one instance, built from the seed file when register adds its routes. Its handlers are
 * synchronized on that instance, and most begin with require, which answers 401 and returns null
 * when the cookie names no session, so the handler must stop. Sign-in stores a random token
 * against the user id and sets it as the cookie; sign-out only drops that token. Posting and
 * direct messages queue pushes for each registered device of the receiving user, skipped when that
 * user turned the kind off, and a test takes them off through /stub/pushes.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.RoutingHandler;
import stub.Http;
import stub.IdentityTokens;
import stub.Images;
import stub.StubServer;
import stub.cloud.Cloud;
import stub.graph.Graph;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's own backend, one server under the names photoapp.example, photoshare.example,
 * app.example, service.example, app-backend.example and velritec.com: accounts, the session cookie, settings,
 * posts, follows, notifications, direct messages, device registration, feedback and the chat identity token.
 * Its web pages are in {@link Pages}, the cloud-account endpoints (/docomo/*) in {@link Docomo}.
 *
 * The session is the cookie "photoshare_session", set at sign-in with Domain=.example so the app's cookie store
 * sends it to every *.example host; velritec.com is no subdomain of that, so the app's HTTP client sends its
 * cookies whatever the host. The server accepts the cookie on every one of its names.
 */
public class Backend {
    static final String[] HOSTS = {"photoapp.example", "photoshare.example", "app.example", "service.example", "app-backend.example", "velritec.com"};
    static final String IMAGE_HOST = "photoshare.example";
    static final String COOKIE = "photoshare_session";
    static final String[][] NOTIFICATION_KEYS = {{"likes", "Likes on my photos"}, {"comments", "Comments on my photos"},
            {"messages", "New messages"}, {"mentions", "Mentions"}, {"adds", "Someone added me"}, {"repost", "Reposts of my photos"},
            {"posts", "New posts by people I added"}, {"photo_tags", "Tags in photos"}};
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_-]{3,20}");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        final int id;
        String username, email, password, headline, about, fbId, fbName, cloudIdentity;
        int photo;
        boolean defaultPassword;
        long lastSeen;
        Cloud.AccessToken cloudToken;
        final Map<String, Boolean> notify = new LinkedHashMap<>();

        User(int id) {
            this.id = id;
            for (String[] k : NOTIFICATION_KEYS) notify.put(k[0], true);
        }
    }

    static final class Post {
        int id, user, image;
        String description, body, appName;
        long created;
        boolean postedToFacebook;
        final Set<Integer> likes = new LinkedHashSet<>();
    }

    static final class Message {
        int id, from, to;
        String body;
        long created;
        boolean read;
    }

    static final class Note {
        int user;
        String text, path;
        long created;
        boolean read;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final List<Post> posts = new ArrayList<>(); // oldest first
    final Set<List<Integer>> follows = new LinkedHashSet<>(); // [follower, followed]
    final List<Message> messages = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final Map<String, Integer> devices = new LinkedHashMap<>(); // push registration id -> user
    final Map<String, List<JsonObject>> pushes = new HashMap<>(); // registration id -> pushes not yet fetched
    final Set<String> receivedPushes = new HashSet<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final List<JsonObject> appLaunches = new ArrayList<>();
    String minVersion;
    int nextUser = 1, nextPost = 1, nextMessage = 1, nextPush = 1;

    public static void register(StubServer server) {
        Backend b = new Backend();
        RoutingHandler r = server.routes(HOSTS);
        r.get("/images/{img}", Images::serve)
                .post("/mobile_auth", b::mobileAuth)
                .post("/mobile_app/sign_out", b::signOut)
                .get("/mobile_app/user_settings", b::userSettings)
                .post("/mobile_app/update_user", b::updateUser)
                .post("/mobile_app/update_user_notifications", b::updateNotifications)
                .post("/mobile_app/change_password", b::changePassword)
                .get("/mobile_app/frankly_token", b::franklyToken)
                .post("/mobile_app/frankly_token", b::franklyToken)
                .get("/mobile_app/check_version", b::checkVersion)
                .post("/mobile_app/link_info", b::linkInfo)
                .get("/mobile_app/unread_messages_count", b::unreadMessages)
                .post("/mobile_app/feedback", b::feedback)
                .get("/mobile_app/following", b::followingJson)
                .get("/mobile_app/search", b::search)
                .post("/items/mobile_create", b::createPost)
                .get("/messages/mobile_inbox", b::inbox)
                .get("/mobile_app/conversation/{uid}", b::conversation)
                .post("/mobile_app/conversation_create_message", b::sendMessage)
                .post("/android_app/register_device", b::registerDevice)
                .post("/android_app/unregister_device", b::unregisterDevice)
                .post("/android_app/received_notification", b::receivedNotification)
                .get("/stub/pushes", b::takePushes)
                .post("/stub/min_version", b::setMinVersion);
        Pages.register(r, b);
        Docomo.register(r, b);
    }

    Backend() {
        JsonObject seed = Http.seed();
        minVersion = seed.get("min_version").getAsString();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject s = e.getAsJsonObject();
            User u = new User(s.get("id").getAsInt());
            u.username = s.get("username").getAsString();
            u.email = s.get("email").getAsString();
            u.password = s.get("password").getAsString();
            u.headline = str(s, "headline");
            u.about = str(s, "about");
            u.fbId = str(s, "fb_id");
            u.fbName = str(s, "fb_name");
            u.photo = Images.makePng(Images.color(str(s, "color"), u.id), 0);
            users.put(u.id, u);
            nextUser = Math.max(nextUser, u.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            follows.add(List.of(e.getAsJsonArray().get(0).getAsInt(), e.getAsJsonArray().get(1).getAsInt()));
        }
        long t = System.currentTimeMillis() - 3600_000L;
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            JsonObject s = e.getAsJsonObject();
            Post p = new Post();
            p.id = nextPost++;
            p.user = s.get("user").getAsInt();
            p.description = str(s, "description");
            p.appName = str(s, "app_name");
            p.image = Images.makePng(Images.color(null, p.id * 3), p.id);
            p.created = t += 60_000;
            for (JsonElement l : s.getAsJsonArray("likes")) p.likes.add(l.getAsInt());
            posts.add(p);
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject s = e.getAsJsonObject();
            Message m = newMessage(s.get("from").getAsInt(), s.get("to").getAsInt(), s.get("body").getAsString());
            m.created = t += 60_000;
            m.read = s.get("read").getAsBoolean();
        }
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            JsonObject s = e.getAsJsonObject();
            note(s.get("user").getAsInt(), s.get("text").getAsString(), s.get("path").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("cloud")) {
            JsonObject s = e.getAsJsonObject();
            if (s.has("user")) users.get(s.get("user").getAsInt()).cloudIdentity = Cloud.identity(s.get("name").getAsString());
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static String random() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- sessions and shapes

    /** The signed-in user of the request (its session cookie), or null. */
    synchronized User current(HttpServerExchange exchange) {
        Integer id = sessions.get(Http.cookie(exchange, COOKIE));
        User u = id == null ? null : users.get(id);
        if (u != null) u.lastSeen = System.currentTimeMillis();
        return u;
    }

    /** The signed-in user, or null after answering 401. */
    User require(HttpServerExchange exchange) {
        User u = current(exchange);
        if (u == null) Http.json(exchange, 401, Http.obj("success", false, "errors", "Please sign in.", "message", "Please sign in."));
        return u;
    }

    void signIn(HttpServerExchange exchange, User u) {
        String token = random();
        sessions.put(token, u.id);
        u.lastSeen = System.currentTimeMillis();
        Http.setCookie(exchange, COOKIE, token, exchange.getHostName().endsWith(".example") ? ".example" : null);
    }

    User newUser(String username, String email, String password, boolean defaultPassword) {
        User u = new User(nextUser++);
        u.username = username;
        u.email = email;
        u.password = password;
        u.defaultPassword = defaultPassword;
        u.photo = Images.makePng(Images.color(null, u.id), 0);
        users.put(u.id, u);
        return u;
    }

    User byName(String name) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    /** Why a username can't be had (null when it can); "other" is the user keeping it. */
    String usernameError(String name, User other) {
        if (name == null || !USERNAME.matcher(name).matches()) return "Username must be 3 to 20 letters, digits, '-' or '_'.";
        User u = byName(name);
        return u != null && u != other ? "Username is already taken." : null;
    }

    String emailError(String email, User other) {
        if (email == null || !EMAIL.matcher(email).matches()) return "Email address is not valid.";
        User u = byEmail(email);
        return u != null && u != other ? "Email address is already in use." : null;
    }

    /** A free username made from a display name. */
    String freeUsername(String name) {
        String base = name.replaceAll("[^A-Za-z0-9_-]", "").toLowerCase(Locale.ROOT);
        if (base.length() < 3) base = "user" + base;
        if (base.length() > 16) base = base.substring(0, 16);
        String candidate = base;
        for (int i = 2; byName(candidate) != null; i++) candidate = base + i;
        return candidate;
    }

    String photoUrl(User u) {
        return Images.url(IMAGE_HOST, u.photo);
    }

    JsonObject userJson(User u) {
        return Http.obj("id", u.id, "username", u.username, "fb_name", u.fbName, "photo", Http.obj("thumb", photoUrl(u)));
    }

    JsonObject messageJson(Message m) {
        User from = users.get(m.from);
        return Http.obj("id", m.id, "user_id", m.from, "recipient_id", m.to, "username", from.username, "photo_url", photoUrl(from),
                "body", m.body, "created_at", Instant.ofEpochMilli(m.created).toString());
    }

    boolean follows(int follower, int followed) {
        return follows.contains(List.of(follower, followed));
    }

    Message newMessage(int from, int to, String body) {
        Message m = new Message();
        m.id = nextMessage++;
        m.from = from;
        m.to = to;
        m.body = body;
        m.created = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    void note(int user, String text, String path) {
        Note n = new Note();
        n.user = user;
        n.text = text;
        n.path = path;
        n.created = System.currentTimeMillis();
        notes.add(n);
    }

    /** Queues a push for each device of the user who wants this kind ("t" is its id, reported back by received_notification). */
    void push(User to, String kind, JsonObject payload) {
        if (!to.notify.getOrDefault(kind, true)) return;
        for (Map.Entry<String, Integer> d : devices.entrySet()) {
            if (d.getValue() != to.id) continue;
            JsonObject p = payload.deepCopy();
            p.addProperty("t", "p" + nextPush++);
            pushes.computeIfAbsent(d.getKey(), k -> new ArrayList<>()).add(p);
        }
    }

    // ---- accounts

    /**
     * POST /mobile_auth: fb_access_token (Facebook sign-in, account made on first use); or username, email and
     * password (sign-up); or login (username or email) and password. Answers success, user_id or errors (a
     * string; sign-up also lists field_errors by field) and sets the session cookie.
     */
    synchronized void mobileAuth(HttpServerExchange exchange) throws Exception {
        Http.Params p = Http.params(exchange);
        User u;
        if (p.get("fb_access_token") != null) {
            Graph.User fb = Graph.get().userForToken(p.get("fb_access_token"));
            if (fb == null) {
                Http.json(exchange, Http.obj("success", false, "errors", "Facebook sign-in failed, please try again."));
                return;
            }
            u = null;
            for (User x : users.values()) if (fb.id.equals(x.fbId)) u = x;
            if (u == null) {
                u = newUser(freeUsername(fb.name), byEmail(fb.email) == null ? fb.email : null, random(), true);
                u.fbId = fb.id;
                u.fbName = fb.name;
            }
        } else if (p.get("email") != null) {
            JsonObject fieldErrors = new JsonObject();
            String e;
            if ((e = usernameError(p.get("username"), null)) != null) fieldErrors.addProperty("username", e);
            if ((e = emailError(p.get("email"), null)) != null) fieldErrors.addProperty("email", e);
            if (p.get("password", "").length() < 6) fieldErrors.addProperty("password", "Password must be at least 6 characters.");
            if (fieldErrors.size() > 0) {
                StringBuilder all = new StringBuilder();
                for (String k : fieldErrors.keySet()) all.append(all.length() > 0 ? "\n" : "").append(fieldErrors.get(k).getAsString());
                Http.json(exchange, Http.obj("success", false, "errors", all.toString(), "field_errors", fieldErrors));
                return;
            }
            u = newUser(p.get("username"), p.get("email"), p.get("password"), false);
        } else {
            String login = p.get("login", p.get("username", ""));
            u = login.contains("@") ? byEmail(login) : byName(login);
            if (u == null || !u.password.equals(p.get("password"))) {
                Http.json(exchange, Http.obj("success", false, "errors", "Wrong username or password."));
                return;
            }
        }
        signIn(exchange, u);
        Http.json(exchange, Http.obj("success", true, "user_id", u.id));
    }

    /** POST /mobile_app/sign_out: ends the session. */
    synchronized void signOut(HttpServerExchange exchange) {
        sessions.remove(Http.cookie(exchange, COOKIE));
        Http.json(exchange, Http.obj("success", true));
    }

    /** GET /mobile_app/user_settings */
    synchronized void userSettings(HttpServerExchange exchange) {
        User u = require(exchange);
        if (u == null) return;
        JsonArray notifications = new JsonArray();
        for (String[] k : NOTIFICATION_KEYS) notifications.add(Http.obj("key", k[0], "label", k[1], "value", u.notify.get(k[0])));
        Http.json(exchange, Http.obj("success", true, "user_id", u.id, "username", u.username, "email", u.email == null ? "" : u.email,
                "photo_url", photoUrl(u), "headline", u.headline, "about", u.about,
                "has_docomo_token", u.cloudToken != null, "default_password", u.defaultPassword, "notifications", notifications));
    }

    /** POST /mobile_app/update_user: one of username, headline, email, about, or the file "photo". */
    synchronized void updateUser(HttpServerExchange exchange) throws Exception {
        User u = require(exchange);
        if (u == null) return;
        Http.Params p = Http.params(exchange);
        String error = null;
        if (p.files.containsKey("photo")) {
            byte[] b = p.files.get("photo");
            if (!Images.readable(b)) error = "That photo could not be read.";
            else u.photo = Images.put(b);
        } else if (p.get("username") != null) {
            if ((error = usernameError(p.get("username"), u)) == null) u.username = p.get("username");
        } else if (p.get("email") != null) {
            if ((error = emailError(p.get("email"), u)) == null) u.email = p.get("email");
        } else if (p.get("headline") != null) {
            if (p.get("headline").length() > 60) error = "Title can be at most 60 characters.";
            else u.headline = p.get("headline").isEmpty() ? null : p.get("headline");
        } else if (p.get("about") != null) {
            if (p.get("about").length() > 500) error = "About me can be at most 500 characters.";
            else u.about = p.get("about").isEmpty() ? null : p.get("about");
        } else {
            error = "Nothing to change.";
        }
        Http.json(exchange, error == null ? Http.obj("success", true) : Http.obj("success", false, "message", error));
    }

    /** POST /mobile_app/update_user_notifications: key=1|0 for the known keys. */
    synchronized void updateNotifications(HttpServerExchange exchange) throws Exception {
        User u = require(exchange);
        if (u == null) return;
        Http.Params p = Http.params(exchange);
        boolean changed = false;
        for (Map.Entry<String, String> e : p.values.entrySet()) {
            if (!u.notify.containsKey(e.getKey())) {
                Http.json(exchange, Http.obj("success", false, "message", "Unknown notification " + e.getKey()));
                return;
            }
            u.notify.put(e.getKey(), "1".equals(e.getValue()));
            changed = true;
        }
        Http.json(exchange, Http.obj("success", changed));
    }

    /** POST /mobile_app/change_password: new_password, and old_password unless the account still has its made-up one. */
    synchronized void changePassword(HttpServerExchange exchange) throws Exception {
        User u = require(exchange);
        if (u == null) return;
        Http.Params p = Http.params(exchange);
        String error = null;
        if (!u.defaultPassword && !u.password.equals(p.get("old_password"))) error = "The current password is wrong.";
        else if (p.get("new_password", "").length() < 6) error = "Password must be at least 6 characters.";
        if (error == null) {
            u.password = p.get("new_password");
            u.defaultPassword = false;
        }
        Http.json(exchange, error == null ? Http.obj("success", true) : Http.obj("success", false, "message", error));
    }

    /** GET|POST /mobile_app/frankly_token?nonce=..: the chat identity token for the signed-in user and the chat server's nonce. */
    synchronized void franklyToken(HttpServerExchange exchange) throws Exception {
        User u = require(exchange);
        if (u == null) return;
        String nonce = Http.params(exchange).get("nonce");
        if (nonce == null || nonce.isEmpty()) {
            Http.json(exchange, 400, Http.obj("success", false, "errors", "nonce missing"));
            return;
        }
        String token = IdentityTokens.issue(Http.obj("nonce", nonce, "user_id", u.id, "display_name", u.username, "avatar_url", photoUrl(u)));
        Http.json(exchange, Http.obj("success", true, "token", token));
    }

    // ---- home screen

    /**
     * GET /mobile_app/check_version[?version=..]: "update_required" when the app's version (the parameter, or "Muzy/x.y"
     * in the User-Agent) is below the minimum; an app that names no version counts as version 0.
     */
    synchronized void checkVersion(HttpServerExchange exchange) {
        String v = Http.query("?" + exchange.getQueryString()).get("version");
        if (v == null) {
            Matcher m = Pattern.compile("Muzy/([0-9.]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            if (m.find()) v = m.group(1);
        }
        boolean old = compareVersions(v == null ? "0" : v, minVersion) < 0;
        Http.json(exchange, Http.obj("status", old ? "update_required" : "ok", "min_version", minVersion));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /** POST /stub/min_version (min_version=..): lets a test make the running app too old. */
    synchronized void setMinVersion(HttpServerExchange exchange) throws Exception {
        minVersion = Http.params(exchange).get("min_version", "0");
        Http.json(exchange, Http.obj("success", true, "min_version", minVersion));
    }

    /**
     * POST /mobile_app/link_info (target_url): the bridge URI for a link into photoapp.example — /items/<id> or
     * /item/<id> opens the post, /conversation/<id> the conversation, /blog/<id or name> or /<name> the user's page;
     * the site's front page, /recent or /popular loads that feed in the app's own view (muzybridge://load_url).
     */
    synchronized void linkInfo(HttpServerExchange exchange) throws Exception {
        String target = Http.params(exchange).get("target_url", "");
        String path = target.replaceFirst("^[a-z]+://[^/]+", "").replaceFirst("[?#].*$", "");
        String[] parts = path.replaceFirst("^/", "").split("/");
        String bridge = null;
        if (path.matches("/?|/(mobile_app/)?(recent|popular)/?")) {
            bridge = "muzybridge://load_url?url=" + Http.enc(Pages.SITE + "/mobile_app/" + (path.contains("popular") ? "popular" : "recent"));
        } else if (parts.length == 2 && (parts[0].equals("items") || parts[0].equals("item")) && parts[1].matches("\\d+")) {
            Post p = post(Integer.parseInt(parts[1]));
            if (p != null) bridge = Pages.open("/mobile_app/item/" + p.id, users.get(p.user).username);
        } else if (parts.length == 2 && parts[0].equals("conversation") && parts[1].matches("\\d+")) {
            User u = users.get(Integer.parseInt(parts[1]));
            if (u != null) bridge = "muzybridge://message?id=" + u.id + "&title=" + Http.enc(u.username);
        } else if (parts.length <= 2 && !parts[parts.length - 1].isEmpty()) {
            String who = parts[parts.length - 1];
            User u = who.matches("\\d+") ? users.get(Integer.parseInt(who)) : byName(who);
            if (u != null && (parts.length == 1 || parts[0].equals("blog"))) bridge = Pages.open("/mobile_app/blog/" + u.id, u.username);
        }
        Http.json(exchange, bridge == null ? Http.obj("success", false) : Http.obj("success", true, "muzybridge", bridge));
    }

    Post post(int id) {
        for (Post p : posts) if (p.id == id) return p;
        return null;
    }

    /** GET /mobile_app/unread_messages_count */
    synchronized void unreadMessages(HttpServerExchange exchange) {
        User u = require(exchange);
        if (u == null) return;
        int n = 0;
        for (Message m : messages) if (m.to == u.id && !m.read) n++;
        Http.json(exchange, Http.obj("count", n));
    }

    /** POST /mobile_app/feedback: body (required), email (optional). */
    synchronized void feedback(HttpServerExchange exchange) throws Exception {
        Http.Params p = Http.params(exchange);
        User u = current(exchange);
        if (p.get("body", "").trim().isEmpty()) {
            Http.json(exchange, Http.obj("success", false, "message", "Please write something."));
            return;
        }
        feedback.add(Http.obj("user_id", u == null ? null : u.id, "email", p.get("email", u == null ? null : u.email), "body", p.get("body"),
                "created_at", Instant.now().toString()));
        Http.json(exchange, Http.obj("success", true));
    }

    // ---- people

    /** GET /mobile_app/following: the people the user added. */
    synchronized void followingJson(HttpServerExchange exchange) {
        User me = require(exchange);
        if (me == null) return;
        JsonArray list = new JsonArray();
        for (User u : users.values()) if (follows(me.id, u.id)) list.add(userJson(u));
        Http.json(exchange, Http.obj("users", list));
    }

    /** GET /mobile_app/search?query=..: people whose username or Facebook name holds the words. */
    synchronized void search(HttpServerExchange exchange) {
        User me = require(exchange);
        if (me == null) return;
        String q = Http.query("?" + exchange.getQueryString()).getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (User u : users.values()) {
            String name = (u.username + " " + (u.fbName == null ? "" : u.fbName)).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && u != me && name.contains(q)) list.add(userJson(u));
        }
        Http.json(exchange, Http.obj("users", list));
    }

    // ---- posting

    /**
     * POST /items/mobile_create (multipart): photo (file), description; optional body, app_name; with
     * fb_access_token, fb_access_token_expires_at and auto_post_to_facebook=1 the photo also goes to Facebook.
     */
    synchronized void createPost(HttpServerExchange exchange) throws Exception {
        User u = require(exchange);
        if (u == null) return;
        Http.Params p = Http.params(exchange);
        byte[] photo = p.files.get("photo");
        if (photo == null || !Images.readable(photo)) {
            Http.json(exchange, Http.obj("success", false, "errors", "A photo is needed."));
            return;
        }
        Post post = new Post();
        post.id = nextPost++;
        post.user = u.id;
        post.image = Images.put(photo);
        post.description = p.get("description", "");
        post.body = p.get("body");
        post.appName = p.get("app_name");
        post.created = System.currentTimeMillis();
        if ("1".equals(p.get("auto_post_to_facebook")) && p.get("fb_access_token") != null) {
            Graph.User fb = Graph.get().userForToken(p.get("fb_access_token"));
            if (fb != null) {
                Graph.get().postPhoto(fb, post.image);
                post.postedToFacebook = true;
            }
        }
        posts.add(post);
        for (List<Integer> f : follows) {
            if (f.get(1) == u.id) push(users.get(f.get(0)), "posts", Http.obj("notification_type", "internal_path",
                    "internal_path", "/mobile_app/item/" + post.id, "title", u.username + " posted a photo"));
        }
        Http.json(exchange, Http.obj("success", true, "id", post.id));
    }

    // ---- direct messages

    /** GET /messages/mobile_inbox: one entry a person the user has written with, latest first. */
    synchronized void inbox(HttpServerExchange exchange) {
        User me = require(exchange);
        if (me == null) return;
        Map<Integer, Message> last = new LinkedHashMap<>();
        Set<Integer> unread = new HashSet<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.from != me.id && m.to != me.id) continue;
            int other = m.from == me.id ? m.to : m.from;
            last.putIfAbsent(other, m);
            if (m.to == me.id && !m.read) unread.add(other);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, Message> e : last.entrySet()) {
            User other = users.get(e.getKey());
            list.add(Http.obj("user_id", other.id, "username", other.username, "last_message_text", e.getValue().body,
                    "avatar_src", photoUrl(other), "is_unread", unread.contains(other.id),
                    "is_online", System.currentTimeMillis() - other.lastSeen < 5 * 60_000, "is_replied", e.getValue().from == me.id));
        }
        Http.json(exchange, Http.obj("users", list));
    }

    /** GET /mobile_app/conversation/{uid}[?since=..]: the messages with that user after "since" (oldest first), now read. */
    synchronized void conversation(HttpServerExchange exchange) {
        User me = require(exchange);
        if (me == null) return;
        Map<String, String> q = Http.query("?" + exchange.getQueryString());
        User other = users.get(Integer.valueOf(exchange.getQueryParameters().get("uid").getFirst()));
        if (other == null) {
            Http.json(exchange, 404, Http.obj("success", false));
            return;
        }
        int since = q.containsKey("since") ? Integer.parseInt(q.get("since")) : 0;
        JsonArray list = new JsonArray();
        int last = since;
        for (Message m : messages) {
            boolean between = (m.from == me.id && m.to == other.id) || (m.from == other.id && m.to == me.id);
            if (!between || m.id <= since) continue;
            list.add(messageJson(m));
            if (m.to == me.id) m.read = true;
            last = m.id;
        }
        Http.json(exchange, Http.obj("success", true, "photo_url", photoUrl(me), "messages", list, "since", String.valueOf(last)));
    }

    /** POST /mobile_app/conversation_create_message: body, id (the recipient). */
    synchronized void sendMessage(HttpServerExchange exchange) throws Exception {
        User me = require(exchange);
        if (me == null) return;
        Http.Params p = Http.params(exchange);
        User to = p.get("id", "").matches("\\d+") ? users.get(Integer.parseInt(p.get("id"))) : null;
        String body = p.get("body", "").trim();
        if (to == null || to == me || body.isEmpty()) {
            Http.json(exchange, Http.obj("success", false, "errors", to == null || to == me ? "No such recipient." : "The message is empty."));
            return;
        }
        Message m = newMessage(me.id, to.id, body);
        push(to, "messages", Http.obj("notification_type", "message", "user_id", String.valueOf(me.id), "username", me.username,
                "title", me.username + ": " + body));
        Http.json(exchange, Http.obj("success", true, "message", messageJson(m)));
    }

    // ---- push

    /** POST /android_app/register_device (registration_id): pushes for the signed-in user go to this device. */
    synchronized void registerDevice(HttpServerExchange exchange) throws Exception {
        User u = require(exchange);
        if (u == null) return;
        String id = Http.params(exchange).get("registration_id", "");
        if (id.isEmpty()) {
            Http.json(exchange, Http.obj("success", false, "errors", "registration_id missing"));
            return;
        }
        devices.put(id, u.id);
        Http.json(exchange, Http.obj("success", true));
    }

    /** POST /android_app/unregister_device (registration_id): no more pushes to this device (no session needed: sent after sign-out). */
    synchronized void unregisterDevice(HttpServerExchange exchange) throws Exception {
        String id = Http.params(exchange).get("registration_id", "");
        boolean known = devices.remove(id) != null;
        pushes.remove(id);
        Http.json(exchange, Http.obj("success", known));
    }

    /** POST /android_app/received_notification (t) */
    synchronized void receivedNotification(HttpServerExchange exchange) throws Exception {
        receivedPushes.add(Http.params(exchange).get("t", ""));
        Http.json(exchange, Http.obj("success", true));
    }

    /**
     * GET /stub/pushes?registration_id=..: what the push service would deliver to that device (taken off the queue),
     * each with "received" telling whether the app reported it; for tests, as the push service is not reachable.
     */
    synchronized void takePushes(HttpServerExchange exchange) {
        String id = Http.query("?" + exchange.getQueryString()).getOrDefault("registration_id", "");
        JsonArray list = new JsonArray();
        for (JsonObject p : pushes.getOrDefault(id, new ArrayList<>())) list.add(p);
        pushes.remove(id);
        JsonArray received = new JsonArray();
        for (String t : receivedPushes) received.add(t);
        Http.json(exchange, Http.obj("registered", devices.containsKey(id), "pushes", list, "received", received));
    }

    /** Removes an account and all it made. */
    void deleteUser(User u) {
        users.remove(u.id);
        sessions.values().removeIf(id -> id == u.id);
        posts.removeIf(p -> p.user == u.id);
        for (Post p : posts) p.likes.remove(u.id);
        follows.removeIf(f -> f.contains(u.id));
        messages.removeIf(m -> m.from == u.id || m.to == u.id);
        notes.removeIf(n -> n.user == u.id);
        devices.values().removeIf(id -> id == u.id);
        if (u.cloudToken != null) Cloud.get().revoke(u.cloudToken);
    }
}
