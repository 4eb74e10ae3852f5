package stub.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.RoutingHandler;
import io.undertow.util.Headers;
import stub.IdentityTokens;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the chat service at app.chat-service.example (and dev-app.): {@code GET /auth/nonce},
 * {@code GET /auth?identity_token=} (tokens of {@link IdentityTokens} for a nonce issued here), the
 * REST resources of {@link ChatApi} under {@code ?token=&seed=}, the WebSocket on {@code /}
 * ({@link ChatSocket}), uploads ({@code POST /uploads}, then {@code PUT} and {@code GET} of the
 * returned URL) and plain placeholder art ({@code GET /art/<name>.png}, one solid colour a name).
 */
public final class ChatServer {
    private static final String[] REST_PATHS = {"/rooms", "/rooms/*", "/users/*", "/resources"};

    private final ChatApi api;
    private final Map<String, Long> nonces = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Upload {
        final long owner;
        volatile byte[] bytes;

        Upload(long owner) {
            this.owner = owner;
        }
    }

    private ChatServer(ChatApi api) {
        this.api = api;
    }

    /** Adds the chat routes, with rooms, users and sticker packs from chat-seed.json. */
    public static void register(RoutingHandler routes) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ChatApi api;
        try (Reader seed = new InputStreamReader(ChatServer.class.getResourceAsStream("/chat-seed.json"),
                StandardCharsets.UTF_8)) {
            api = new ChatApi(seed);
        }
        ChatSocket socket = new ChatSocket(api);
        api.setSignals(socket);
        ChatServer chat = new ChatServer(api);
        routes.get("/", socket.handler());
        routes.get("/auth/nonce", chat::nonce);
        routes.get("/auth", chat::auth);
        for (String path : REST_PATHS) {
            for (String method : new String[]{"GET", "POST", "PUT", "DELETE"}) routes.add(method, path, chat::rest);
        }
        routes.post("/uploads", chat::reserve);
        routes.put("/uploads/{id}", chat::upload);
        routes.get("/uploads/{id}", chat::download);
        routes.get("/art/{name}", ChatServer::art);
        routes.post("/stub/drop_sockets", exchange -> {
            socket.dropAll();
            exchange.setStatusCode(204).endExchange();
        });
    }

    private void nonce(HttpServerExchange exchange) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder nonce = new StringBuilder();
        for (byte b : bytes) nonce.append(String.format("%02x", b));
        long now = System.currentTimeMillis();
        nonces.values().removeIf(issued -> issued < now - 10 * 60_000);
        nonces.put(nonce.toString(), now);
        json(exchange, 200, nonce.toString());
    }

    /** A token is good once, for a nonce issued here in the last ten minutes. */
    private void auth(HttpServerExchange exchange) {
        JsonObject identity = IdentityTokens.verify(query(exchange, "identity_token"));
        JsonElement nonce = identity != null ? identity.get("nonce") : null;
        if (nonce == null || nonces.remove(nonce.getAsString()) == null || !identity.has("user_id")) {
            text(exchange, 401, "invalid identity token");
            return;
        }
        json(exchange, 200, api.login(identity.get("user_id").getAsString(), string(identity, "display_name"),
                string(identity, "avatar_url")));
    }

    private void rest(HttpServerExchange exchange) throws IOException {
        ChatApi.Session session = session(exchange);
        if (session == null) return;
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestPath().split("/")) {
            if (!segment.isEmpty()) path.add(segment);
        }
        Map<String, String> params = new HashMap<>();
        exchange.getQueryParameters().forEach((key, values) -> {
            if (!key.equals("token") && !key.equals("seed")) params.put(key, values.getFirst());
        });
        String body = new String(exchange.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Object payload = body.isBlank() ? null : ChatApi.GSON.fromJson(body, Object.class);
        ChatApi.Reply reply = api.handle(session, exchange.getRequestMethod().toString(), path, params, payload);
        if (reply.error != null) text(exchange, reply.status, reply.error);
        else if (reply.body == null) exchange.setStatusCode(204).endExchange();
        else json(exchange, reply.status, reply.body);
    }

    private void reserve(HttpServerExchange exchange) {
        ChatApi.Session session = uploader(exchange);
        if (session == null) return;
        String category = query(exchange, "category");
        if (category == null || category.isBlank() || !"image".equals(query(exchange, "type"))) {
            text(exchange, 400, "uploads take a category and type=image");
            return;
        }
        String id = category + "-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        uploads.put(id, new Upload(session.userId));
        Map<String, Object> reply = new HashMap<>();
        reply.put("url", "https://" + exchange.getHostName() + "/uploads/" + id);
        json(exchange, 201, reply);
    }

    private void upload(HttpServerExchange exchange) throws IOException {
        ChatApi.Session session = uploader(exchange);
        if (session == null) return;
        Upload upload = uploads.get(exchange.getQueryParameters().get("id").getFirst());
        if (upload == null) {
            text(exchange, 404, "no such upload");
        } else if (upload.owner != session.userId) {
            text(exchange, 403, "not your upload");
        } else {
            upload.bytes = exchange.getInputStream().readAllBytes();
            exchange.setStatusCode(204).endExchange();
        }
    }

    private void download(HttpServerExchange exchange) {
        Upload upload = uploads.get(exchange.getQueryParameters().get("id").getFirst());
        if (upload == null || upload.bytes == null) {
            text(exchange, 404, "no such image");
            return;
        }
        byte[] b = upload.bytes;
        String type = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png"
                : b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg"
                : b.length > 3 && b[0] == 'G' && b[1] == 'I' ? "image/gif" : "application/octet-stream";
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, type);
        exchange.getResponseSender().send(ByteBuffer.wrap(b));
    }

    /** A square (or display_width x display_height) PNG in a colour taken from the name. */
    private static void art(HttpServerExchange exchange) throws IOException {
        String name = exchange.getQueryParameters().get("name").getFirst();
        int width = size(query(exchange, "display_width")), height = size(query(exchange, "display_height"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "image/png");
        exchange.getResponseSender().send(ByteBuffer.wrap(png.toByteArray()));
    }

    private static int size(String text) {
        try {
            return text == null ? 96 : Math.max(1, Math.min(512, Integer.parseInt(text)));
        } catch (NumberFormatException e) {
            return 96;
        }
    }

    /** The session of the request's token and seed; otherwise answers 401 and returns null. */
    private ChatApi.Session session(HttpServerExchange exchange) {
        ChatApi.Session session = api.session(query(exchange, "token"), query(exchange, "seed"));
        if (session == null) text(exchange, 401, "invalid token");
        return session;
    }

    /** Uploads carry the token alone; otherwise as {@link #session}. */
    private ChatApi.Session uploader(HttpServerExchange exchange) {
        ChatApi.Session session = api.session(query(exchange, "token"));
        if (session == null) text(exchange, 401, "invalid token");
        return session;
    }

    static String query(HttpServerExchange exchange, String name) {
        Deque<String> values = exchange.getQueryParameters().get(name);
        return values == null ? null : values.getFirst();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static void json(HttpServerExchange exchange, int status, Object body) {
        exchange.setStatusCode(status);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        exchange.getResponseSender().send(ChatApi.GSON.toJson(body));
    }

    private static void text(HttpServerExchange exchange, int status, String text) {
        exchange.setStatusCode(status);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain; charset=utf-8");
        exchange.getResponseSender().send(text);
    }
}
