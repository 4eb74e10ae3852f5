package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.RoutingHandler;
import stub.Http;
import stub.cloud.Cloud;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * The app backend's cloud-account endpoints (part of the app-backend stand-in, see {@link Backend}), working
 * with the cloud stand-in {@link Cloud}: request_token (the sign-in page URL), auth (sign in with the cloud
 * account, or start a new account), create_user, access_token (store the user's cloud access token), proxy (sign
 * cloud API calls with it), disconnect_token, delete_account, app_launched; and the /docomo_callback page.
 */
final class Docomo {
    private final Backend b;
    private final Map<String, String> pendingIdentities = new HashMap<>(); // auth_id -> identity of a new user

    private Docomo(Backend b) {
        this.b = b;
    }

    static void register(RoutingHandler r, Backend b) {
        Docomo d = new Docomo(b);
        r.post("/docomo/request_token", d::requestToken)
                .post("/docomo/auth", d::auth)
                .post("/docomo/create_user", d::createUser)
                .post("/docomo/access_token", d::accessToken)
                .post("/docomo/proxy", d::proxy)
                .delete("/docomo/disconnect_token", d::disconnect)
                .delete("/docomo/delete_account", d::deleteAccount)
                .post("/docomo/app_launched", d::appLaunched)
                .get("/stub/app_launches", d::appLaunches)
                .get("/docomo_callback", ex -> Http.html(ex, 200, "<html><body><p>Done, back to the app.</p></body></html>"));
    }

    /** POST /docomo/request_token: {"authorize_url"} — the cloud's sign-in page for a new request token. */
    void requestToken(HttpServerExchange ex) {
        Http.json(ex, Http.obj("authorize_url", Cloud.get().authorizeUrl(Cloud.get().newRequestToken())));
    }

    /**
     * POST /docomo/auth (verifier = the whole callback URL, identity = the OpenID assertion URL): a known cloud
     * account signs in ({"success", "new_user": false, "user_id"}); an unknown one gets an auth_id for create_user.
     */
    void auth(HttpServerExchange ex) throws Exception {
        Http.Params p = Http.params(ex);
        synchronized (b) {
            Cloud.Account account = p.get("identity") == null ? null : Cloud.get().verifyIdentity(p.get("identity"));
            if (account == null || Cloud.get().redeem(p.get("verifier", "")) != account) {
                Http.json(ex, Http.obj("success", false, "errors", "The cloud sign-in could not be confirmed."));
                return;
            }
            for (Backend.User u : b.users.values()) {
                if (account.identity().equals(u.cloudIdentity)) {
                    b.signIn(ex, u);
                    Http.json(ex, Http.obj("success", true, "new_user", false, "user_id", u.id));
                    return;
                }
            }
            String authId = Backend.random();
            pendingIdentities.put(authId, account.identity());
            Http.json(ex, Http.obj("success", true, "new_user", true, "auth_id", authId));
        }
    }

    /** POST /docomo/create_user (username, email, auth_id): the new account, signed in; or errors by field. */
    void createUser(HttpServerExchange ex) throws Exception {
        Http.Params p = Http.params(ex);
        synchronized (b) {
            JsonObject errors = new JsonObject();
            String identity = pendingIdentities.get(p.get("auth_id", ""));
            String e;
            if (identity == null) errors.addProperty("identity", "The cloud sign-in has expired, please sign in again.");
            if ((e = b.usernameError(p.get("username"), null)) != null) errors.addProperty("username", e);
            if ((e = b.emailError(p.get("email"), null)) != null) errors.addProperty("email", e);
            if (errors.size() > 0) {
                Http.json(ex, Http.obj("success", false, "errors", errors));
                return;
            }
            pendingIdentities.remove(p.get("auth_id"));
            Backend.User u = b.newUser(p.get("username"), p.get("email"), Backend.random(), true);
            u.cloudIdentity = identity;
            b.signIn(ex, u);
            Http.json(ex, Http.obj("success", true, "user_id", u.id));
        }
    }

    /** POST /docomo/access_token (verifier, identity): exchanges the authorized request token for the user's cloud access token. */
    void accessToken(HttpServerExchange ex) throws Exception {
        Http.Params p = Http.params(ex);
        synchronized (b) {
            Backend.User u = b.require(ex);
            if (u == null) return;
            Cloud.Account account = Cloud.get().redeem(p.get("verifier", ""));
            if (account == null) {
                Http.json(ex, Http.obj("success", false, "errors", "The cloud did not grant access."));
                return;
            }
            if (u.cloudToken != null) Cloud.get().revoke(u.cloudToken);
            u.cloudToken = Cloud.get().issueAccessToken(account);
            Http.json(ex, Http.obj("success", true));
        }
    }

    /** POST /docomo/proxy (methods = comma-joined API names): {"success", "results": [{"uri", "header"}...]} in the same order. */
    void proxy(HttpServerExchange ex) throws Exception {
        Http.Params p = Http.params(ex);
        synchronized (b) {
            Backend.User u = b.require(ex);
            if (u == null) return;
            if (u.cloudToken == null) {
                Http.json(ex, Http.obj("success", false, "errors", "needs_token"));
                return;
            }
            JsonArray results = new JsonArray();
            for (String m : p.get("methods", "").split(",")) {
                if (!m.matches("capacity|files|tags|deletes|download|thumbnails|metadata|upload")) {
                    Http.json(ex, 400, Http.obj("success", false, "errors", "unknown method " + m));
                    return;
                }
                results.add(Cloud.get().sign(u.cloudToken, m));
            }
            Http.json(ex, Http.obj("success", true, "results", results));
        }
    }

    /** DELETE /docomo/disconnect_token: the user's cloud access token is revoked and forgotten. */
    void disconnect(HttpServerExchange ex) {
        synchronized (b) {
            Backend.User u = b.require(ex);
            if (u == null) return;
            if (u.cloudToken != null) Cloud.get().revoke(u.cloudToken);
            u.cloudToken = null;
            Http.json(ex, Http.obj("success", true));
        }
    }

    /** DELETE /docomo/delete_account: removes the signed-in account. */
    void deleteAccount(HttpServerExchange ex) {
        synchronized (b) {
            Backend.User u = b.require(ex);
            if (u == null) return;
            b.deleteUser(u);
            Http.json(ex, Http.obj("success", true));
        }
    }

    /** POST /docomo/app_launched (app): counts an in-app app's launch. */
    void appLaunched(HttpServerExchange ex) throws Exception {
        Http.Params p = Http.params(ex);
        synchronized (b) {
            Backend.User u = b.current(ex);
            b.appLaunches.add(Http.obj("app", p.get("app"), "user_id", u == null ? null : u.id, "at", Instant.now().toString()));
            Http.json(ex, Http.obj("success", p.get("app") != null));
        }
    }

    /** GET /stub/app_launches: the launches counted so far, oldest first (for tests; the app only posts them). */
    void appLaunches(HttpServerExchange ex) {
        synchronized (b) {
            JsonArray list = new JsonArray();
            for (JsonObject launch : b.appLaunches) list.add(launch);
            Http.json(ex, Http.obj("launches", list));
        }
    }
}
