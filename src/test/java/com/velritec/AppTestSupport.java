package com.velritec;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * For the sign-in, chat-link and push job tests: pressing buttons, and calls to the stub server
 * outside the app (its test hooks, other users' requests).
 */
public final class AppTestSupport {
    private AppTestSupport() {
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
    public static JSONObject stub(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://photoapp.example" + path).openConnection();
            try (InputStream in = connection.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return body.startsWith("{") ? new JSONObject(body) : null;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A form POST to the stub server, not through the app (cookie may be null). */
    public static HttpURLConnection post(String url, String form, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection;
    }
}
