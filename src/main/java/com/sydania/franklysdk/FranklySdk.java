/*
 * Keeps process-wide SDK state in static fields and fans its entry points out to the singleton
 * managers. The state is the application context and the login request callback. initialize must
 * run before logout, clear or getApplicationContext, because those hand the stored context on as
 * is. logout deactivates the web socket and clears ban and subscription storage, while clear also
 * resets authentication and wipes user, room and message storage. IntegrationHelper fetches an
 * identity token from the application server, but only if the running APK is signed with a debug
 * certificate.
 */
package com.sydania.franklysdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.sydania.franklysdk.app.WebSocketActivator;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.network.ServerGroup;
import com.sydania.franklysdk.service.MessageManager;
import com.sydania.franklysdk.service.RoomManager;
import com.sydania.franklysdk.service.UserManager;
import com.sydania.franklysdk.util.CrashHandler;
import com.sydania.franklysdk.util.LogUtils;
import com.sydania.franklysdk.util.SystemUtils;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class FranklySdk {

    private FranklySdk() {}

    public static final String VERSION = "1.0.0";
    /**
     * Set only by initialize and null until then; logout and clear pass it to the managers without
     * checking.
     */
    private static Context applicationContext;
    /**
     * Read by the login dialog's default listener; when null, that dialog shows a toast instead of
     * calling anything.
     */
    private static RequestCallback loginRequestCallback;

    public static final String PACKAGE_NAME = FranklySdk.class.getPackage().getName();

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void initialize(Context context) {
        // Stores the application context rather than the one passed in, so an Activity given here
        // is not retained for the life of the process.
        applicationContext = context.getApplicationContext();
        // Crash reporting is installed only on debuggable builds, using the app's launcher icon.
        if (SystemUtils.isDebuggable(context)) {
            int iconId = context.getApplicationInfo().icon;
            CrashHandler.prepare(context)
                    .setIcon(iconId)
                    .setTo("crash-reports@sdk.example")
                    .setup();
        }
    }

    public static void setVerbose(boolean verbose) {
        LogUtils.setVerbose(verbose);
    }

    /**
     * Call this method on log out
     */
    public static void logout() {
        WebSocketActivator.deactivate();
        UserManager.getInstance(applicationContext)
                .clearBanInfoLocalStorage();
        RoomManager.getInstance(applicationContext)
                .clearSubscriptionLocalStorage();
    }

    public static RequestCallback getLoginRequestCallback() {
        return loginRequestCallback;
    }

    public static void setLoginRequestCallback(RequestCallback loginRequestCallback) {
        FranklySdk.loginRequestCallback = loginRequestCallback;
    }

    public interface RequestCallback {
        void onRequest(Context context);
    }

    /**
     * Resets authentication and clears locally stored users, rooms and messages
     */
    public static void clear() {
        Context context = applicationContext;
        Authenticator.getInstance(context).reset();
        UserManager.getInstance(context).clearLocalStorage();
        RoomManager.getInstance(context).clearLocalStorage();
        MessageManager.getInstance(context).clearLocalStorage();
    }

    public static class IntegrationHelper {
        /**
         * Blocks on a network call, so it must not run on Android's main thread. It throws
         * IllegalStateException, wrapping the cause, unless debug-signed, and IOException on any
         * status other than 200.
         */
        public static String getIdentityToken(Context context, String nonce, String authKey, String authSecret, String userId)
                throws IOException {
            try {
                verifySignedWithDebugKey(context);
            } catch (Exception e) {
                throw new IllegalStateException("Available only on unsigned APK", e);
            }
            // encodedPath replaces whatever path the server base URL has, and addQueryParameter
            // percent-encodes each value.
            HttpUrl url = HttpUrl.get(ServerGroup.getApplicationServer(context))
                    .newBuilder()
                    .encodedPath("/auth/identity-token")
                    .addQueryParameter("auth_key", authKey)
                    .addQueryParameter("auth_secret", authSecret)
                    .addQueryParameter("user_id", userId)
                    .addQueryParameter("nce", nonce)
                    .build();
            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .build();
            Response response = httpClient.newCall(request).execute();
            if (response.code() != HttpURLConnection.HTTP_OK) {
                // The body is closed before throwing so the connection is released.
                response.body().close();
                throw new IOException("Failed to retrieve identityToken: " + response);
            }
            String content = response.body().string();
            return unquoteToken(content);
        }

        /**
         * Returns the text between the first and last double quote, e.g. a body of "abc" with its
         * quotes and a trailing newline gives abc. With no quote, or only one, end comes before
         * start and substring throws StringIndexOutOfBoundsException.
         */
        static String unquoteToken(String content) {
            int start = content.indexOf('"');
            int end = content.lastIndexOf('"');
            return content.substring(start + 1, end);
        }

        /**
         * Returns as soon as any signing certificate matches, either by having the Android debug
         * subject or by its SHA-1 signature hash, Base64-encoded, equalling the constant.
         * Otherwise it throws, including when there are no signatures at all.
         */
        static void verifySignedWithDebugKey(Context context) throws Exception {
            final String DEBUG_FRANKLY_SDK_KEY_HASH = "duEnZ7iw5nrlPTHYA6+S97z53oc=";
            final String DEBUG_X500_STRING = "CN=Android Debug,O=Android,C=US";
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
            Signature[] signatures = packageInfo.signatures;
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            for (Signature signature : signatures) {
                InputStream inStream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(inStream);
                // RFC2253 form is comma-separated without spaces, the same layout as
                // DEBUG_X500_STRING, so a plain equals can match.
                String subject = certificate.getSubjectX500Principal().getName("RFC2253");
                if (DEBUG_X500_STRING.equals(subject)) {
                    return;
                }
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the output with a newline; trim strips it so the comparison
                // can succeed.
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if (DEBUG_FRANKLY_SDK_KEY_HASH.equals(keyHash)) {
                    return;
                }
            }
            throw new CertificateException("Debug signature not found");
        }
    }

}
