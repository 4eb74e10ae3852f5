package com.sydania.franklysdk.network;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sydania.franklysdk.app.WebSocketActivator;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.media.PicassoFactory;
import com.sydania.franklysdk.resources.ResourceManager;
import com.sydania.franklysdk.service.MessageManager;
import com.sydania.franklysdk.service.RoomManager;
import com.sydania.franklysdk.service.UserManager;
import com.sydania.franklysdk.service.bus.BanInfoBus;
import com.sydania.franklysdk.service.bus.MessageBus;
import com.sydania.franklysdk.service.bus.RoomBus;
import com.sydania.franklysdk.service.bus.UserBus;
import com.sydania.franklysdk.service.database.LocalStoreTest;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the chat tests: a fresh SDK a test, signed in as this run's user through the Authenticator's
 * listener, and other users (a peer, the seed's moderator) acting through the chat server's own
 * endpoints.
 */
public final class ChatTestSupport {
    static final String SERVER = "https://app.chat-service.example";
    /** This run's user; the stub keeps its state between runs. */
    static final String IDENTITY = "sdk-tester-" + Long.toHexString(System.nanoTime());

    private ChatTestSupport() {
    }

    /** Drops the SDK's singletons, which keep an earlier test's context, and signs in again. */
    public static Context freshSdk() throws Exception {
        Context context = resetSdk();
        Authenticator.getInstance(context).setOnAuthenticationRequestListener(
                (authenticator, nonce) -> authenticator.authenticate(identityToken(nonce, IDENTITY, "SDK Tester")));
        return context;
    }

    /** Drops the SDK's singletons (and the WebSocket activator's state), signed in as nobody. */
    public static Context resetSdk() throws Exception {
        for (String name : new String[]{"franklyClientDelegator", "ATTACHED_ACTIVITIES", "RUNNING_ACTIVITIES"}) {
            Field f = WebSocketActivator.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.getType() == Set.class) ((Set<?>) f.get(null)).clear(); else f.set(null, null);
        }
        for (Class<?> c : new Class<?>[]{Authenticator.class, FranklyClientDelegator.class, SignalHandler.class,
                UserManager.class, RoomManager.class, MessageManager.class, ResourceManager.class,
                MessageBus.class, RoomBus.class, UserBus.class, BanInfoBus.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        LocalStoreTest.resetSingletons();
        dropPicasso(PicassoFactory.class, "picasso");
        Context context = RuntimeEnvironment.getApplication();
        // as on a device: a signed app and an Android id, which key the stored session
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c0d")};
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0ff1ce0ddba11");
        return context;
    }

    /**
     * Robolectric empties every looper's queue after a test, that of Picasso's dispatcher thread
     * too, so a Picasso that an earlier test built may keep a load whose next step was dropped,
     * and a later load of the same image joins it and never ends. The next use builds a new one.
     * The old one is not shut down: that would unregister a receiver from a torn-down application.
     */
    public static void dropPicasso(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** What the app backend hands out for a nonce (see stubs/server/.../IdentityTokens.java). */
    static String identityToken(String nonce, String userId, String displayName) {
        JsonObject payload = new JsonObject();
        payload.addProperty("nonce", nonce);
        payload.addProperty("user_id", userId);
        payload.addProperty("display_name", displayName);
        String body = b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("stub-shared-chat-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return body + "." + b64(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static void useWebSocket(Context context, boolean on) throws Exception {
        FranklyClientDelegator delegator = FranklyClientDelegator.getInstance(context);
        if (on) delegator.activateWebSocket(); else delegator.deactivateWebSocket();
        await(() -> delegator.webSocketConnected() == on);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 10_000);
    }

    /** Waits up to the given time, running the main looper meanwhile (the buses deliver there). */
    static void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Another user, signed in through GET /auth/nonce and /auth, calling the REST resources. */
    public static final class Peer {
        public final long id;
        private final String session;
        private final OkHttpClient http = new OkHttpClient();

        public Peer(String identity) throws IOException {
            String nonce = send("GET", "/auth/nonce", null).getAsString();
            JsonObject auth = send("GET", "/auth?identity_token=" + identityToken(nonce, identity, identity), null)
                    .getAsJsonObject();
            id = auth.get("app_user_id").getAsLong();
            session = "token=" + auth.get("token").getAsString() + "&seed=" + auth.get("seed").getAsInt();
        }

        /** The seed's admin, who may create, change and delete rooms and bans. */
        public static Peer moderator() throws IOException {
            return new Peer("chat-moderator");
        }

        public JsonElement call(String method, String path, String json) throws IOException {
            return send(method, path + "?" + session, json);
        }

        private JsonElement send(String method, String pathAndQuery, String json) throws IOException {
            RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json);
            Response response = http.newCall(new Request.Builder().url(SERVER + pathAndQuery)
                    .method(method, body).build()).execute();
            String text = response.body().string();
            if (!response.isSuccessful()) throw new IOException(response.code() + " " + text);
            return text.isEmpty() ? null : JsonParser.parseString(text);
        }
    }
}
