package stub.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.undertow.server.HttpServerExchange;
import stub.Http;
import stub.Images;
import stub.StubServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the carrier's cloud photo service at cloud.service.example: its sign-in pages (fake_authorize,
 * openid_return, leading to the app's /docomo_callback), its OAuth 1.0a provider (request and access tokens,
 * HMAC-SHA1 signatures checked with nonce and timestamp) and its photo API under /api/1/ (metadata,
 * thumbnails, download, capacity, upload). The app backend's /docomo/* endpoints use it in process.
 */
public class Cloud {
    public static final String HOST = "cloud.service.example";
    private static final String CONSUMER_KEY = "photoshare-app";
    private static final String CONSUMER_SECRET = "photoshare-consumer-secret";
    private static final byte[] OPENID_SECRET = "cloud-openid-secret".getBytes(StandardCharsets.UTF_8);
    private static final long TOKEN_LIFE_MS = 24 * 3600 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
    private static Cloud instance;

    public static final class Account {
        public final String name;
        public final Integer seedUser;
        final long capacity;
        final List<Photo> photos = new ArrayList<>(); // newest shot first

        Account(String name, Integer seedUser, long capacity) {
            this.name = name;
            this.seedUser = seedUser;
            this.capacity = capacity;
        }

        public String identity() {
            return Cloud.identity(name);
        }
    }

    static final class Photo {
        final String guid, name;
        final byte[] jpeg, thumb;
        final Instant shot, uploaded;
        final int orientation;

        Photo(String guid, String name, byte[] jpeg, byte[] thumb, Instant shot, Instant uploaded, int orientation) {
            this.guid = guid;
            this.name = name;
            this.jpeg = jpeg;
            this.thumb = thumb;
            this.shot = shot;
            this.uploaded = uploaded;
            this.orientation = orientation;
        }
    }

    /** A request token: authorized by an account on the sign-in pages, then exchanged once. */
    private static final class RequestToken {
        Account account;
        String verifier;
    }

    public static final class AccessToken {
        final String token, secret;
        public final Account account;
        long expires;
        boolean revoked;

        AccessToken(Account account) {
            this.token = random();
            this.secret = random();
            this.account = account;
            this.expires = System.currentTimeMillis() + TOKEN_LIFE_MS;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, RequestToken> requestTokens = new HashMap<>();
    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private String lastNonce;
    private boolean replayNonce;
    private int nextGuid = 1;

    public static void register(StubServer server) {
        instance = new Cloud();
        server.routes(HOST)
                .get("/fake_authorize", instance::authorizePage)
                .get("/openid_return", instance::openidReturn)
                .post("/api/1/metadata", instance::metadata)
                .post("/api/1/thumbnails", instance::thumbnails)
                .post("/api/1/download", instance::download)
                .get("/api/1/capacity", instance::capacity)
                .post("/api/1/upload", instance::upload)
                .post("/stub/expire_tokens", instance::expireTokens)
                .post("/stub/replay_nonce", instance::replayNonce)
                .get("/stub/photos", instance::photos);
    }

    public static Cloud get() {
        return instance;
    }

    Cloud() {
        for (JsonElement e : Http.seed().getAsJsonArray("cloud")) {
            JsonObject a = e.getAsJsonObject();
            Account account = new Account(a.get("name").getAsString(), a.has("user") ? a.get("user").getAsInt() : null, a.get("capacity").getAsLong());
            int color = Images.color(a.get("color").getAsString(), 0);
            Instant t = Instant.parse("2015-06-01T09:00:00Z");
            for (int i = 0; i < a.get("photos").getAsInt(); i++) {
                int shade = Images.color(null, i + account.name.length());
                account.photos.add(0, new Photo(guid(), "IMG_" + (1000 + i) + ".jpg", Images.make(i % 2 == 0 ? color : shade, i, 320, 240, "jpg"),
                        Images.make(i % 2 == 0 ? color : shade, i, 80, 60, "png"), t.plusSeconds(86400L * i), t.plusSeconds(86400L * i + 60), (i % 4) * 90));
            }
            accounts.put(account.name, account);
        }
    }

    private String guid() {
        return String.format("cg%08d", nextGuid++);
    }

    private static String random() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The OpenID identity URL of a cloud account. */
    public static String identity(String account) {
        return "https://" + HOST + "/openid/" + account;
    }

    public synchronized Account accountByIdentity(String identity) {
        for (Account a : accounts.values()) if (a.identity().equals(identity)) return a;
        return null;
    }

    // ---- OAuth provider, used by the backend's /docomo/* endpoints

    public synchronized String newRequestToken() {
        String token = random();
        requestTokens.put(token, new RequestToken());
        return token;
    }

    public String authorizeUrl(String requestToken) {
        return "https://" + HOST + "/fake_authorize?oauth_token=" + Http.enc(requestToken);
    }

    /** The account named by a signed OpenID assertion URL (openid_return?...openid.identity=...&openid.sig=...), or null. */
    public synchronized Account verifyIdentity(String assertionUrl) {
        Map<String, String> q = Http.query(assertionUrl);
        String identity = q.get("openid.identity");
        if (identity == null || !openidSig(identity, q.get("oauth_token")).equals(q.get("openid.sig"))) return null;
        return accountByIdentity(identity);
    }

    /**
     * Checks the callback URL (/docomo_callback?oauth_token=..&oauth_verifier=..) against an authorized request
     * token and uses the token up; the authorizing account, or null.
     */
    public synchronized Account redeem(String callbackUrl) {
        Map<String, String> q = Http.query(callbackUrl);
        RequestToken rt = requestTokens.get(q.get("oauth_token"));
        if (rt == null || rt.account == null || !rt.verifier.equals(q.get("oauth_verifier"))) return null;
        requestTokens.remove(q.get("oauth_token"));
        return rt.account;
    }

    public synchronized AccessToken issueAccessToken(Account account) {
        AccessToken t = new AccessToken(account);
        accessTokens.put(t.token, t);
        return t;
    }

    public synchronized void revoke(AccessToken t) {
        t.revoked = true;
    }

    /** Signs one API call: {"uri": ..., "header": "OAuth ..."} for the method's URI and HTTP method. */
    public synchronized JsonObject sign(AccessToken t, String method) {
        String uri = "https://" + HOST + "/api/1/" + method;
        Map<String, String> oauth = new TreeMap<>();
        oauth.put("oauth_consumer_key", CONSUMER_KEY);
        oauth.put("oauth_token", t.token);
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String nonce = random();
        if (replayNonce && lastNonce != null) {
            nonce = lastNonce;
            replayNonce = false;
        }
        oauth.put("oauth_nonce", nonce);
        oauth.put("oauth_version", "1.0");
        String signature = signature(method.equals("capacity") ? "GET" : "POST", uri, oauth, t.secret);
        StringBuilder header = new StringBuilder("OAuth ");
        oauth.put("oauth_signature", signature);
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            header.append(e.getKey()).append("=\"").append(pct(e.getValue())).append("\", ");
        }
        return Http.obj("uri", uri, "header", header.substring(0, header.length() - 2));
    }

    private static String signature(String httpMethod, String uri, Map<String, String> oauth, String tokenSecret) {
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(oauth).entrySet()) {
            if (params.length() > 0) params.append('&');
            params.append(pct(e.getKey())).append('=').append(pct(e.getValue()));
        }
        String base = httpMethod + "&" + pct(uri) + "&" + pct(params.toString());
        return Base64.getEncoder().encodeToString(hmac("HmacSHA1", (pct(CONSUMER_SECRET) + "&" + pct(tokenSecret)).getBytes(StandardCharsets.UTF_8), base));
    }

    private static String pct(String s) {
        return Http.enc(s).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] hmac(String alg, byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key, alg));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The assertion is signed as HMAC-SHA256 over only the identity and request token, under one
     * fixed key. An OpenID 2.0 provider instead signs the fields listed in openid.signed with an
     * association's MAC key, and the relying party checks that signature through the association
     * or a check_authentication request. This stub sends neither openid.signed nor an association
     * handle, and it has no route for check_authentication.
     */
    private static String openidSig(String identity, String requestToken) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hmac("HmacSHA256", OPENID_SECRET, identity + "|" + requestToken));
    }

    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** The account a signed API request acts for; otherwise answers 401 "oauth_problem=..." and returns null. */
    private Account verify(HttpServerExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("authorization");
        String problem = null;
        AccessToken t = null;
        Map<String, String> oauth = new TreeMap<>();
        if (header == null || !header.startsWith("OAuth ")) {
            problem = "parameter_absent";
        } else {
            Matcher m = HEADER_PARAM.matcher(header);
            while (m.find()) oauth.put(m.group(1), Http.dec(m.group(2)));
            String signature = oauth.remove("oauth_signature");
            t = accessTokens.get(oauth.get("oauth_token"));
            long age = System.currentTimeMillis() / 1000 - Long.parseLong(oauth.getOrDefault("oauth_timestamp", "0"));
            String uri = "https://" + HOST + exchange.getRequestPath();
            if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) problem = "consumer_key_unknown";
            else if (t == null || t.revoked) problem = "token_rejected";
            else if (System.currentTimeMillis() > t.expires) problem = "token_expired";
            else if (Math.abs(age) > 300) problem = "timestamp_refused";
            else if (!signature(exchange.getRequestMethod().toString(), uri, oauth, t.secret).equals(signature)) problem = "signature_invalid";
            else if (!nonces.add(oauth.get("oauth_nonce"))) problem = "nonce_used";
            else lastNonce = oauth.get("oauth_nonce");
        }
        if (problem != null) {
            Http.text(exchange, 401, "oauth_problem=" + problem);
            return null;
        }
        return t.account;
    }

    private static JsonObject error(int code, String param, String value) {
        return Http.obj("result", "1", "err_cd", code, "param_name", param, "param_value", value);
    }

    // ---- sign-in pages

    /** GET /fake_authorize?oauth_token=..[&account=..]: pick or name a cloud account; then on to the OpenID return. */
    synchronized void authorizePage(HttpServerExchange exchange) {
        Map<String, String> q = Http.query("?" + exchange.getQueryString());
        String rt = q.get("oauth_token");
        if (rt == null || !requestTokens.containsKey(rt)) {
            Http.html(exchange, 400, "<html><body><p>This sign-in link has expired.</p></body></html>");
            return;
        }
        String name = q.get("account");
        if (name != null && !name.trim().isEmpty()) {
            name = name.trim();
            if (!accounts.containsKey(name)) accounts.put(name, new Account(name, null, 50_000_000L));
            String identity = accounts.get(name).identity();
            String next = "https://" + HOST + "/openid_return?oauth_token=" + Http.enc(rt) + "&openid.mode=id_res&openid.identity="
                    + Http.enc(identity) + "&openid.sig=" + Http.enc(openidSig(identity, rt));
            Http.html(exchange, 200, "<html><body><p>Signed in as " + Http.esc(name) + ".</p><a id=\"continue\" href=\"" + Http.esc(next)
                    + "\">Continue</a><script>location.href=document.getElementById('continue').href;</script></body></html>");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><h1>Cloud sign-in</h1><p>Allow Photoshare to use your account?</p><ul>");
        for (Account a : accounts.values()) {
            page.append("<li><a class=\"account\" href=\"/fake_authorize?oauth_token=").append(Http.esc(Http.enc(rt)))
                    .append("&amp;account=").append(Http.esc(Http.enc(a.name))).append("\">").append(Http.esc(a.name)).append("</a></li>");
        }
        page.append("</ul><form action=\"/fake_authorize\" method=\"get\"><input type=\"hidden\" name=\"oauth_token\" value=\"")
                .append(Http.esc(rt)).append("\"><input name=\"account\"><button>Sign in</button></form></body></html>");
        Http.html(exchange, 200, page.toString());
    }

    /** GET /openid_return?oauth_token=..&openid.identity=..&openid.sig=..: authorizes the request token, then the app's callback. */
    synchronized void openidReturn(HttpServerExchange exchange) {
        String url = "https://" + HOST + exchange.getRequestPath() + "?" + exchange.getQueryString();
        Map<String, String> q = Http.query(url);
        RequestToken rt = requestTokens.get(q.get("oauth_token"));
        Account account = verifyIdentity(url);
        if (rt == null || account == null) {
            Http.html(exchange, 400, "<html><body><p>Sign-in failed.</p></body></html>");
            return;
        }
        rt.account = account;
        rt.verifier = random();
        String callback = "https://service.example/docomo_callback?oauth_token=" + Http.enc(q.get("oauth_token")) + "&oauth_verifier=" + Http.enc(rt.verifier);
        Http.html(exchange, 200, "<html><body><a id=\"continue\" href=\"" + Http.esc(callback)
                + "\">Back to Photoshare</a><script>location.href=document.getElementById('continue').href;</script></body></html>");
    }

    // ---- photo API

    private JsonObject requestJson(HttpServerExchange exchange) throws Exception {
        try {
            return Http.GSON.fromJson(Http.body(exchange), JsonObject.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** POST /api/1/metadata: projection 1 counts the images; 3 lists them newest shot first from "start" (1-based). */
    synchronized void metadata(HttpServerExchange exchange) throws Exception {
        Account a = verify(exchange);
        if (a == null) return;
        JsonObject req = requestJson(exchange);
        if (req == null || !req.has("projection")) {
            Http.json(exchange, error(1110, "projection", ""));
            return;
        }
        int total = a.photos.size();
        if (req.get("projection").getAsInt() == 1) {
            Http.json(exchange, Http.obj("result", "0", "content_cnt", total));
            return;
        }
        int start = req.has("start") ? req.get("start").getAsInt() : 1;
        int max = req.has("max_results") ? req.get("max_results").getAsInt() : 100;
        if (start < 1) {
            Http.json(exchange, error(1113, "start", String.valueOf(start)));
            return;
        }
        JsonArray list = new JsonArray();
        for (int i = start - 1; i < Math.min(total, start - 1 + max); i++) {
            Photo p = a.photos.get(i);
            list.add(Http.obj("upload_datetime", RFC3339.format(p.uploaded.atOffset(ZoneOffset.UTC)), "file_type_cd", 1,
                    "content_name", p.name, "mdate", RFC3339.format(p.uploaded.atOffset(ZoneOffset.UTC)),
                    "exif_camera_day", RFC3339.format(p.shot.atOffset(ZoneOffset.UTC)), "content_guid", p.guid,
                    "resize_ng_flg", "0", "file_data_size", p.jpeg.length, "prf5score", 3, "orientation", p.orientation));
        }
        int next = start - 1 + list.size() < total ? start + list.size() : 0;
        Http.json(exchange, Http.obj("result", "0", "next_page", next, "content_cnt", total, "start", start, "content_list", list));
    }

    private Photo photo(Account a, String guid) {
        for (Photo p : a.photos) if (p.guid.equals(guid)) return p;
        return null;
    }

    /** POST /api/1/thumbnails {"content_info_list": [guid...]}: base64 thumbnails. */
    synchronized void thumbnails(HttpServerExchange exchange) throws Exception {
        Account a = verify(exchange);
        if (a == null) return;
        JsonObject req = requestJson(exchange);
        if (req == null || !req.has("content_info_list")) {
            Http.json(exchange, error(1110, "content_info_list", ""));
            return;
        }
        JsonArray list = new JsonArray();
        for (JsonElement g : req.getAsJsonArray("content_info_list")) {
            Photo p = photo(a, g.getAsString());
            if (p == null) {
                Http.json(exchange, error(101, "content_info_list", g.getAsString()));
                return;
            }
            list.add(Http.obj("content_guid", p.guid, "mime_type", Images.type(p.thumb), "thumbnail", Base64.getEncoder().encodeToString(p.thumb)));
        }
        Http.json(exchange, Http.obj("result", "0", "content_info_list", list));
    }

    /** POST /api/1/download {"content_guid": ...}: the image bytes. */
    synchronized void download(HttpServerExchange exchange) throws Exception {
        Account a = verify(exchange);
        if (a == null) return;
        JsonObject req = requestJson(exchange);
        Photo p = req == null || !req.has("content_guid") ? null : photo(a, req.get("content_guid").getAsString());
        if (p == null) Http.json(exchange, 404, error(101, "content_guid", req == null ? "" : String.valueOf(req.get("content_guid"))));
        else Http.bytes(exchange, 200, "image/jpeg", p.jpeg);
    }

    private static long used(Account a) {
        long used = 0;
        for (Photo p : a.photos) used += p.jpeg.length;
        return used;
    }

    /** GET /api/1/capacity: free space in bytes. */
    synchronized void capacity(HttpServerExchange exchange) {
        Account a = verify(exchange);
        if (a != null) Http.json(exchange, Http.obj("result", "0", "free_space", a.capacity - used(a)));
    }

    /** POST /api/1/upload (multipart type, title, size, mime_type, file): stores the image as the newest photo. */
    synchronized void upload(HttpServerExchange exchange) throws Exception {
        Account a = verify(exchange);
        if (a == null) return;
        Http.Params p = Http.params(exchange);
        byte[] file = p.files.get("file");
        if (file == null) {
            Http.json(exchange, error(1110, "file", ""));
        } else if (!"Image".equals(p.get("type"))) {
            Http.json(exchange, error(1113, "type", p.get("type", "")));
        } else if (used(a) + file.length > a.capacity) {
            Http.json(exchange, error(1102, "size", String.valueOf(file.length)));
        } else {
            Instant now = Instant.now();
            Photo photo = new Photo(guid(), p.get("title", "upload.jpg"), file, file, now, now, 0);
            a.photos.add(0, photo);
            Http.json(exchange, Http.obj("result", "0", "content_guid", photo.guid));
        }
    }

    /** POST /stub/replay_nonce: a test's way to have the next signature reuse the nonce the API last accepted. */
    synchronized void replayNonce(HttpServerExchange exchange) {
        replayNonce = true;
        Http.json(exchange, Http.obj("success", true));
    }

    /** GET /stub/photos?account=..: the account's photos, newest first (name, size), for tests to see uploads. */
    synchronized void photos(HttpServerExchange exchange) {
        Account a = accounts.get(Http.query("?" + exchange.getQueryString()).getOrDefault("account", ""));
        JsonArray list = new JsonArray();
        if (a != null) for (Photo p : a.photos) list.add(Http.obj("name", p.name, "size", p.jpeg.length));
        Http.json(exchange, Http.obj("success", a != null, "photos", list));
    }

    /** POST /stub/expire_tokens: a test's way to let every access token run out now. */
    synchronized void expireTokens(HttpServerExchange exchange) {
        for (AccessToken t : accessTokens.values()) t.expires = 0;
        Http.json(exchange, Http.obj("success", true, "expired", accessTokens.size()));
    }
}
