/*
 * Reads the seed resource once and keeps it, and gives the handlers shared ways to read a request
 * and to answer it as JSON, HTML, plain text or raw bytes with status and content type set. Query
 * and form fields go into one map, where a form value replaces a query value of the same name and
 * only the first value of each name is kept, while uploads are kept as bytes. obj builds JSON
 * objects from key-value pairs, and query, enc, dec and esc handle URL and HTML text.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.Cookie;
import io.undertow.server.handlers.CookieImpl;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** Small helpers the stub parts share: the seed file, request parameters and uploads, cookies, JSON/HTML/byte replies. */
public final class Http {
    public static final Gson GSON = new Gson();
    private static JsonObject seed;

    private Http() {
    }

    /** The seed data (src/main/resources/backend-seed.json), read once. */
    public static synchronized JsonObject seed() {
        if (seed == null) {
            try (InputStream in = Http.class.getResourceAsStream("/backend-seed.json")) {
                seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return seed;
    }

    /** The request's parameters: query, form fields and uploaded files (files as byte[] under their field name). */
    public static final class Params {
        public final Map<String, String> values = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        public String get(String name) {
            return values.get(name);
        }

        public String get(String name, String fallback) {
            String v = values.get(name);
            return v == null ? fallback : v;
        }
    }

    public static Params params(HttpServerExchange exchange) throws IOException {
        Params p = new Params();
        for (Map.Entry<String, Deque<String>> e : exchange.getQueryParameters().entrySet()) {
            p.values.put(e.getKey(), e.getValue().getFirst());
        }
        FormDataParser parser = FormParserFactory.builder().withDefaultCharset("UTF-8").build().createParser(exchange);
        if (parser != null) {
            FormData data = parser.parseBlocking();
            for (String name : data) {
                FormData.FormValue v = data.getFirst(name);
                if (v.isFileItem()) {
                    try (InputStream in = v.getFileItem().getInputStream()) {
                        p.files.put(name, in.readAllBytes());
                    }
                } else {
                    p.values.put(name, v.getValue());
                }
            }
        }
        return p;
    }

    /** The raw request body (for JSON bodies). */
    public static String body(HttpServerExchange exchange) throws IOException {
        return new String(exchange.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String cookie(HttpServerExchange exchange, String name) {
        Cookie c = exchange.getRequestCookie(name);
        return c == null ? null : c.getValue();
    }

    /** Sets a cookie without an expiry (a client's persistent store keeps it anyway); domain may be null (host only). */
    public static void setCookie(HttpServerExchange exchange, String name, String value, String domain) {
        CookieImpl c = new CookieImpl(name, value);
        c.setPath("/");
        if (domain != null) c.setDomain(domain);
        exchange.setResponseCookie(c);
    }

    public static void json(HttpServerExchange exchange, int status, JsonElement body) {
        send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    public static void json(HttpServerExchange exchange, JsonElement body) {
        json(exchange, 200, body);
    }

    public static void html(HttpServerExchange exchange, int status, String page) {
        send(exchange, status, "text/html; charset=utf-8", page);
    }

    public static void text(HttpServerExchange exchange, int status, String text) {
        send(exchange, status, "text/plain; charset=utf-8", text);
    }

    public static void send(HttpServerExchange exchange, int status, String type, String body) {
        bytes(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void bytes(HttpServerExchange exchange, int status, String type, byte[] body) {
        exchange.setStatusCode(status);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, type);
        exchange.getResponseSender().send(ByteBuffer.wrap(body));
    }

    /** A JSON object from alternating keys and values (String, Number, Boolean, JsonElement or null). */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v == null) o.add(k, com.google.gson.JsonNull.INSTANCE);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    public static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The query parameters of a URL string (first value of each). */
    public static Map<String, String> query(String url) {
        Map<String, String> m = new HashMap<>();
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) return m;
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.putIfAbsent(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
        }
        return m;
    }

    public static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
