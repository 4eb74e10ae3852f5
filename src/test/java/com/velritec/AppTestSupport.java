package com.velritec;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.loopj.android.http.RequestParams;
import com.velritec.auth.AuthWithMuzy;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the app's job tests: waiting for the stub server's replies, signing in, pressing buttons and
 * calling the stub server's test hooks.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Waits up to 20 s, running the main looper meanwhile (the HTTP replies are handled there). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Signs in (login, password) or up (username, email, password) through the app's own
     * AuthWithMuzy, which keeps the session cookie; the parameters are given as name, value, ...
     */
    public static void signIn(Context context, String... nameValues) throws Exception {
        final boolean[] done = new boolean[1];
        RequestParams params = new RequestParams();
        for (int i = 0; i < nameValues.length; i += 2) params.put(nameValues[i], nameValues[i + 1]);
        new AuthWithMuzy() {
            @Override
            protected void authSuccess() {
                done[0] = true;
            }

            @Override
            protected void authFailure(String errorReason) {
                throw new AssertionError(errorReason);
            }
        }.auth(params, context);
        await(() -> done[0]);
    }

    /** Presses the shown button of the screen that has this text. */
    public static void press(Activity activity, int textId) {
        String text = activity.getString(textId);
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Calls a test hook of the stub server (http://photoapp.example + path) and returns its JSON reply, if any. */
    public static JSONObject stub(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://photoapp.example" + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return body.startsWith("{") ? new JSONObject(body) : null;
        }
    }
}
