/*
 * Covers push handling from device registration to opening a notification. The first test signs
 * in, lets MainActivity start GCMIntentService, runs that service by hand, and polls the server
 * through pushes() until the device shows as registered. A message sent from a second session then
 * becomes a RECEIVE broadcast, which goes through GCMBroadcastReceiver and the service. The
 * resulting notification's intent is delivered back to MainActivity. The second test builds
 * notification extras for each notification_type and checks what MainActivity starts. Each service
 * start is built and handled explicitly, step by step, in this order.
 */
package com.velritec;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.velritec.messages.ConversationActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.net.HttpURLConnection;
import java.util.Iterator;

import static com.velritec.AppTestSupport.post;
import static com.velritec.AppTestSupport.stub;
import static com.velritec.StubSession.await;
import static com.velritec.StubSession.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: the GCM stand-in registers at start, GCMManager tells the backend, a push message becomes a
 * notification that opens MainActivity, which does what the push's type says.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the service the app started last (GCMRegistrar and the GCM receiver start GCMIntentService). */
    private void runStartedService() {
        // getNextStartedService consumes the intent, so each call handles one start. The assertion
        // fails if the next start is a different service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // create() followed by handleIntent runs the service's work synchronously on the test
        // thread.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    /** What the stub's push service holds for the device (taken off its queue). */
    private static JSONObject pushes(String registrationId) {
        return stub("/stub/pushes?registration_id=" + registrationId);
    }

    /** ben, signed in on his own, sends a message to carla. */
    private static void benWritesToCarla(String body) throws Exception {
        // A separate HTTP session, not the app's. Only the cookie's name=value part before the
        // first ";" is kept, so "s=1; Path=/" becomes "s=1".
        HttpURLConnection signIn = post("https://service.example/mobile_auth", "login=ben&password=ben-pass", null);
        String cookie = signIn.getHeaderField("Set-Cookie").split(";")[0];
        // The server must accept the message with a 200 response.
        assertEquals(200, post("https://photoapp.example/mobile_app/conversation_create_message", "id=3&body=" + body,
                cookie).getResponseCode());
    }

    private static Intent notificationOpening(Bundle info) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notificationInfo", info);
    }

    @Test
    public void aPushMessageOpensTheConversationAndSignOutStopsThePushes() throws Exception {
        signIn(app, "carla", "carla-pass");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedService();
        final String registrationId = GCMRegistrar.getRegistrationId(app);
        await(() -> pushes(registrationId).optBoolean("registered"));

        benWritesToCarla("hello");
        JSONObject push = pushes(registrationId).getJSONArray("pushes").getJSONObject(0);
        Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Each field of the push JSON becomes a string extra, the form in which GCM delivers its
        // data payload.
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            received.putExtra(key, push.getString(key));
        }
        // The receiver starts GCMIntentService again, and that start is run on the next line.
        new GCMBroadcastReceiver().onReceive(app, received);
        runStartedService();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("ben: hello", shadowOf(notification).getContentTitle().toString());
        // The PendingIntent's saved intent reaches the running MainActivity as a new intent, as
        // when the notification is tapped.
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        Intent conversation = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(2, conversation.getIntExtra("user_id", 0));
        assertEquals("ben", conversation.getStringExtra("username"));
        // Opening the conversation also removes the notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        final String t = push.getString("t");
        // The push's "t" value is matched as a quoted JSON string, so "5" does not match inside
        // "15".
        await(() -> pushes(registrationId).optJSONArray("received").toString().contains("\"" + t + "\""));

        RoboMenuItem signOut = new RoboMenuItem();
        signOut.setTitle(app.getString(R.string.menu_sign_out));
        // Sign-out is selected by title only. Afterwards the server must report the device as
        // unregistered.
        main.get().onOptionsItemSelected(signOut);
        await(() -> !pushes(registrationId).optBoolean("registered"));
    }

    @Test
    public void eachPushTypeOpensWhatItSays() {
        // Only loggedIn is set, with no server session, since these cases check only what
        // MainActivity starts.
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each row holds the type, the extra's key (or null for none), its value, the expected
        // component class or ACTION_VIEW, and the expected URL. For example, internal_path with
        // "/mobile_app/blog/2" must open InternalLinkActivity with the full URL in its params.
        String[][] cases = {
                {"open_for_me", null, null, InternalLinkActivity.class.getName(), "https://photoapp.example/mobile_app/own"},
                {"internal_path", "internal_path", "/mobile_app/blog/2", InternalLinkActivity.class.getName(),
                        "https://photoapp.example/mobile_app/blog/2"},
                {"open_url", "url", "https://www.example.org/news", Intent.ACTION_VIEW, "https://www.example.org/news"},
                {"app_store", null, null, Intent.ACTION_VIEW, "market://details?id=com.velritec"}};
        for (String[] c : cases) {
            Bundle info = new Bundle();
            info.putString("notification_type", c[0]);
            if (c[1] != null) info.putString(c[1], c[2]);
            main.newIntent(notificationOpening(info));
            // The started intent is taken here, before the next case, so the cases do not see each
            // other's intents.
            Intent opened = shadowOf(app).getNextStartedActivity();
            if (c[3].equals(Intent.ACTION_VIEW)) {
                // The type is the assertion message, so a failure names its case.
                assertEquals(c[0], Intent.ACTION_VIEW, opened.getAction());
                assertEquals(c[0], c[4], opened.getDataString());
            } else {
                assertEquals(c[0], c[3], opened.getComponent().getClassName());
                assertEquals(c[0], c[4], opened.getBundleExtra("params").getString("url"));
            }
        }
    }
}
