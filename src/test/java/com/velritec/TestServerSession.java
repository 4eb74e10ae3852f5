package com.velritec;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.RequestParams;
import com.velritec.auth.AuthWithMuzy;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the tests that talk to the stub server: a new account signed in through the app's own sign-in
 * code (its session cookie kept as the app keeps it), and waiting for answers that come on other
 * threads.
 */
final class TestServerSession {
    private TestServerSession() {
    }

    /** Runs the main looper, its clock going on with real time, until done holds; fails after 20 s. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs up a new user (the stub keeps its accounts between runs) and returns the username. */
    static String signUpNewUser(Context context) {
        String username = "u" + Long.toString(System.nanoTime(), 36);
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("email", username + "@example.com");
        params.put("password", "secret-1");
        auth(context, params);
        return username;
    }

    /** Signs in with a username (or email) and password. */
    static void signIn(Context context, String login, String password) {
        RequestParams params = new RequestParams();
        params.put("login", login);
        params.put("password", password);
        auth(context, params);
    }

    static void auth(Context context, RequestParams params) {
        final String[] outcome = new String[1];
        new AuthWithMuzy() {
            @Override
            protected void authSuccess() {
                outcome[0] = "ok";
            }

            @Override
            protected void authFailure(String errorReason) {
                outcome[0] = errorReason;
            }
        }.auth(params, context);
        await(() -> outcome[0] != null);
        assertTrue(outcome[0], "ok".equals(outcome[0]));
    }
}
