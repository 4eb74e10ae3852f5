package com.velritec;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velritec.auth.AuthWithMuzy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the job tests: a signed-in state made by the app's own sign-in against the stub server, waiting for the
 * server's answers on the main looper, a GET with the app's session, and a small image file.
 */
public final class StubSession {
    private StubSession() {
    }

    public static void signIn(Context context, String login, String password) {
        final boolean[] done = {false};
        RequestParams params = new RequestParams();
        params.put("login", login);
        params.put("password", password);
        new AuthWithMuzy() {
            @Override
            protected void authSuccess() {
                done[0] = true;
            }

            @Override
            protected void authFailure(String reason) {
                throw new AssertionError(reason);
            }
        }.auth(params, context);
        await(() -> done[0]);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The body of a GET with the app's cookies. */
    public static String get(Context context, String url) {
        final String[] body = {null};
        new MuzyAsyncHttpClient(context).get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                body[0] = response;
            }

            @Override
            public void onFailure(Throwable error, String content) {
                body[0] = "failed: " + error;
            }
        });
        await(() -> body[0] != null);
        return body[0];
    }

    /** A small solid-coloured PNG file. */
    public static Uri image(Context context, int color) throws Exception {
        return image(Uri.fromFile(File.createTempFile("test", ".png", context.getCacheDir())), color);
    }

    /** Writes a small solid-coloured PNG to the file of the uri (as a camera would). */
    public static Uri image(Uri uri, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }
}
