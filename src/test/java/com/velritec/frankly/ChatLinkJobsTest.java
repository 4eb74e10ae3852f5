/*
 * Checks the chat link end to end against stub services. A new account is registered and signed
 * in, and the intro screen's OK result is fed back to MainActivity. Once FranklyHelper has stored
 * its user info, the chat service is asked for that chat user, whose name and avatar must match.
 * Sign out from the menu must then clear the stored chat user from both preference files and leave
 * the authenticator unable to get an id. setUp resets the chat SDK before rerunning the app's
 * onCreate, so each test links from scratch.
 */
package com.velritec.frankly;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.network.ChatTestSupport;
import com.velritec.MainActivity;
import com.velritec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static com.velritec.AppTestSupport.post;
import static com.velritec.StubSession.await;
import static com.velritec.StubSession.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat account link: after sign-in the chat SDK signs in through the app's listener and
 * TokenRequester, and FranklyHelper gives the chat user the app user's name and avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLinkJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        ChatTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
        app.onCreate(); // the app's own setup again, on the fresh SDK
    }

    /**
     * Opens a GET and parses the whole body as one JSON object; for an error status getInputStream
     * throws IOException, which fails the test right here.
     */
    private static JsonObject get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void signingInGivesTheChatUserTheAppUsersNameAndAvatarAndSignOutForgetsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        // Unique per run: the hex of nanoTime with its first five digits dropped, so
        // 0x1a2b3c4d5e6f gives chatc4d5e6f.
        String name = "chat" + Long.toHexString(System.nanoTime()).substring(5);
        // Registers the account on the stub before signing in; %40 is the URL-encoded @ of the
        // email.
        post("https://service.example/mobile_auth", "username=" + name + "&email=" + name + "%40mail.example&password=chat-pass", null);
        signIn(app, name, "chat-pass");
        // The intro result is delivered only after sign-in, so MainActivity goes on with a
        // signed-in user, which is when the link is expected to run.
        shadowOf(main).receiveResult(intro.intent, Activity.RESULT_OK, null);

        // The link runs off the test thread, so the test waits for FranklyHelper's stored user
        // info before asking the chat service.
        await(() -> app.getSharedPreferences("FranklyHelper_Prefs", Context.MODE_PRIVATE).contains("frankly_user_info"));
        Authenticator authenticator = Authenticator.getInstance(app);
        JsonObject chatUser = get("https://app.chat-service.example/users/" + authenticator.getAppUserId()
                + "?token=" + authenticator.getToken() + "&seed=" + authenticator.getSeed());
        assertEquals(name, chatUser.get("display_name").getAsString());
        String avatar = chatUser.get("avatar_image_url").getAsString();
        assertTrue(avatar, avatar.startsWith("https://app.chat-service.example/uploads/"));
        // The avatar must really exist on the chat service: fetching its URL has to answer 200.
        assertEquals(200, ((HttpURLConnection) new URL(avatar).openConnection()).getResponseCode());

        RoboMenuItem signOut = new RoboMenuItem();
        // Only the title is set on this item, so the test relies on the activity recognising
        // sign-out by its title.
        signOut.setTitle(app.getString(R.string.menu_sign_out));
        main.onOptionsItemSelected(signOut);
        assertFalse(app.getSharedPreferences("FranklyHelper_Prefs", Context.MODE_PRIVATE).contains("frankly_user_info"));
        assertFalse(app.getSharedPreferences("UserInfoProvider_Prefs", Context.MODE_PRIVATE).contains("frankly_user_info"));
        try {
            // the chat session is gone, and the app has no session left to get a new one
            authenticator.getAppUserId();
            fail();
        } catch (IOException expected) {
        }
    }
}
