package stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Identity tokens that the app-backend part issues for a chat nonce and the chat part accepts on {@code GET /auth}.
 * A token is {@code base64url(payload JSON) + "." + base64url(HMAC-SHA256(payload))} under a secret that only the two
 * parts share. The payload holds {@code nonce}, {@code user_id} and the user's {@code display_name} and {@code avatar_url}.
 */
public final class IdentityTokens {
    private static final byte[] SECRET = "stub-shared-chat-secret".getBytes(StandardCharsets.UTF_8);
    private static final Gson GSON = new Gson();

    private IdentityTokens() {
    }

    public static String issue(JsonObject payload) {
        String body = b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + b64(hmac(body));
    }

    /** The payload of a well-signed token, or null. */
    public static JsonObject verify(String token) {
        if (token == null) return null;
        int dot = token.indexOf('.');
        if (dot < 0) return null;
        String body = token.substring(0, dot);
        byte[] sig;
        try {
            sig = Base64.getUrlDecoder().decode(token.substring(dot + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(sig, hmac(body))) return null;
        return GSON.fromJson(new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hmac(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
