/*
 * Answers Graph API reads from users, albums and photos held in memory, built from the seed and
 * extended by postPhoto; unlike Facebook, tokens are never checked for validity, expiry or
 * permissions, and the fields parameter is never read.
 */
package stub.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.undertow.server.HttpServerExchange;
import stub.Http;
import stub.Images;
import stub.StubServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Facebook Graph API at graph.facebook.com, as the app's Facebook stand-in calls it:
 * GET /me/albums, /{album}/photos, /me/friends, /{user}/photos, /{user}/picture, /me, with access_token and
 * paging by the "after" cursor. Users, albums and photos come from the seed; the backend adds posted photos.
 */
public class Graph {
    static final String HOST = "graph.facebook.com";
    private static Graph instance;

    public static final class User {
        public final String id, name, email;
        final int picture;
        final List<String> friends = new ArrayList<>();
        final List<Album> albums = new ArrayList<>();
        final List<Integer> photos = new ArrayList<>();

        User(String id, String name, String email, int picture) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.picture = picture;
        }
    }

    static final class Album {
        final String id, name;
        final List<Integer> photos = new ArrayList<>();

        Album(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Album> albums = new LinkedHashMap<>();
    private int nextAlbum = 5000;

    public static void register(StubServer server) {
        instance = new Graph();
        server.routes(HOST)
                .get("/images/{img}", Images::serve)
                .get("/{node}", instance::node)
                .get("/{node}/{edge}", instance::edge);
    }

    public static Graph get() {
        return instance;
    }

    Graph() {
        for (JsonElement e : Http.seed().getAsJsonArray("facebook")) {
            JsonObject u = e.getAsJsonObject();
            int color = Images.color(u.get("color").getAsString(), 0);
            User user = new User(u.get("id").getAsString(), u.get("name").getAsString(), u.get("email").getAsString(),
                    Images.makePng(color, 0));
            for (JsonElement f : u.getAsJsonArray("friends")) user.friends.add(f.getAsString());
            for (JsonElement a : u.getAsJsonArray("albums")) {
                Album album = newAlbum(user, a.getAsJsonObject().get("name").getAsString());
                for (int i = 0; i < a.getAsJsonObject().get("photos").getAsInt(); i++) {
                    album.photos.add(Images.makePng(Images.color(null, i + album.id.hashCode()), i));
                }
            }
            for (int i = 0; i < u.get("photos").getAsInt(); i++) user.photos.add(Images.makePng(color, i + 1));
            users.put(user.id, user);
        }
    }

    private Album newAlbum(User user, String name) {
        Album album = new Album(String.valueOf(nextAlbum++), name);
        user.albums.add(album);
        albums.put(album.id, album);
        return album;
    }

    /**
     * The Facebook user an access token stands for: the stand-in makes tokens on the device, so a token
     * "<facebook id>:<anything>" names its user and any other non-empty token is the seed's first user.
     */
    public synchronized User userForToken(String token) {
        if (token == null || token.isEmpty()) return null;
        int colon = token.indexOf(':');
        if (colon > 0 && users.containsKey(token.substring(0, colon))) return users.get(token.substring(0, colon));
        return users.values().iterator().next();
    }

    /** A photo posted through the app with auto_post_to_facebook lands in the user's app album. */
    public synchronized void postPhoto(User user, int image) {
        Album album = null;
        for (Album a : user.albums) if (a.name.equals("Photoshare Photos")) album = a;
        if (album == null) album = newAlbum(user, "Photoshare Photos");
        album.photos.add(0, image);
        user.photos.add(0, image);
    }

    private User caller(HttpServerExchange exchange) {
        User u = userForToken(Http.query("?" + exchange.getQueryString()).get("access_token"));
        if (u == null) {
            Http.json(exchange, 400, Http.obj("error", Http.obj("message", "An active access token must be used to query information about the current user.",
                    "type", "OAuthException", "code", 2500)));
        }
        return u;
    }

    private User user(String node, User me) {
        return "me".equals(node) ? me : users.get(node);
    }

    private static void notFound(HttpServerExchange exchange) {
        Http.json(exchange, 404, Http.obj("error", Http.obj("message", "Unsupported get request.", "type", "GraphMethodException", "code", 100)));
    }

    /** GET /{node}: a user's id, name and email. */
    synchronized void node(HttpServerExchange exchange) {
        User me = caller(exchange);
        if (me == null) return;
        // Always answers id, name and email, whatever fields are asked for, where Facebook returns
        // only requested fields and withholds email without the email permission.
        User u = user(exchange.getQueryParameters().get("node").getFirst(), me);
        if (u == null) notFound(exchange);
        else Http.json(exchange, Http.obj("id", u.id, "name", u.name, "email", u.email));
    }

    /** GET /{node}/{edge}: albums, photos, friends, picture. */
    synchronized void edge(HttpServerExchange exchange) {
        String node = exchange.getQueryParameters().get("node").getFirst();
        String edge = exchange.getQueryParameters().get("edge").getFirst();
        if (edge.equals("picture")) { // public, as on Facebook
            User u = users.get(node);
            if (u == null) notFound(exchange);
            else Http.bytes(exchange, 200, "image/png", Images.get(u.picture));
            return;
        }
        User me = caller(exchange);
        if (me == null) return;
        User u = user(node, me);
        Album album = albums.get(node);
        JsonArray items = new JsonArray();
        if (u != null && edge.equals("albums")) {
            for (Album a : u.albums) {
                String cover = a.photos.isEmpty() ? Images.url(HOST, u.picture) : Images.url(HOST, a.photos.get(0));
                items.add(Http.obj("id", a.id, "name", a.name, "count", a.photos.size(),
                        "picture", Http.obj("data", Http.obj("url", cover, "is_silhouette", false))));
            }
        } else if (u != null && edge.equals("friends")) {
            for (String f : u.friends) {
                User friend = users.get(f);
                items.add(Http.obj("id", friend.id, "name", friend.name,
                        "picture", Http.obj("data", Http.obj("url", Images.url(HOST, friend.picture), "is_silhouette", false))));
            }
        } else if (edge.equals("photos") && (u != null || album != null)) {
            List<Integer> photos = u != null ? u.photos : album.photos;
            for (int p : photos) {
                // The id is 100000 plus the image number, and picture and source both point at the
                // same full-size image, where Facebook gives a small thumbnail as picture.
                items.add(Http.obj("id", String.valueOf(100000 + p), "picture", Images.url(HOST, p), "source", Images.url(HOST, p)));
            }
        } else {
            notFound(exchange);
            return;
        }
        page(exchange, items);
    }

    /** Answers one page of items: "limit" (default 25) from the "after" cursor, with paging.cursors and paging.next. */
    private void page(HttpServerExchange exchange, JsonArray items) {
        Map<String, String> q = Http.query("?" + exchange.getQueryString());
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 25;
        int from = q.containsKey("after") ? Integer.parseInt(new String(Base64.getDecoder().decode(q.get("after")), StandardCharsets.UTF_8)) : 0;
        JsonArray data = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + limit); i++) data.add(items.get(i));
        int to = from + data.size();
        JsonObject paging = new JsonObject();
        if (data.size() > 0) {
            paging.add("cursors", Http.obj("before", cursor(from), "after", cursor(to)));
        }
        if (to < items.size()) {
            q.put("after", cursor(to));
            StringBuilder next = new StringBuilder("https://" + HOST + exchange.getRequestPath() + "?");
            for (Map.Entry<String, String> e : q.entrySet()) next.append(Http.enc(e.getKey())).append('=').append(Http.enc(e.getValue())).append('&');
            paging.addProperty("next", next.substring(0, next.length() - 1));
        }
        Http.json(exchange, Http.obj("data", data, "paging", paging));
    }

    private static String cursor(int index) {
        return Base64.getEncoder().encodeToString(String.valueOf(index).getBytes(StandardCharsets.UTF_8));
    }
}
