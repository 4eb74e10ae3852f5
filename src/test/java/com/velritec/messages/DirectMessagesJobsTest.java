/*
 * Drives the direct-message screens against the stub server. Each test creates fresh accounts
 * through mobile_auth and signs one in. It sends messages from the other account by posting
 * straight to the service with that account's session cookie, then checks what the inbox or
 * conversation shows. shown() flattens the conversation list into strings like "ben: one|two", so
 * a whole screen compares in one assertEquals. Loading and polling happen off the test thread, so
 * every check that follows an action waits through StubSession.await. The last two tests use the
 * stub's drop control to fail a conversation's polls and then check that it recovers.
 */
package com.velritec.messages;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.velritec.GCMIntentService;
import com.velritec.R;
import com.velritec.StubSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import static com.velritec.AppTestSupport.post;
import static com.velritec.AppTestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Direct messages against the stub server: the inbox, a conversation, and a push refreshing the open
 * conversation. Each test makes its own accounts, so the stub's state from other tests doesn't count.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectMessagesJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the next test doesn't start with this test's
        // conversation manager still current.
        ConversationManager.dieCurrentManager();
    }

    /**
     * Reads the whole body as one JSON object; getInputStream throws for an error status, so a
     * failed request fails the test at this point.
     */
    private static JSONObject json(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A new account on the stub: user_id, username and its session cookie. */
    private static JSONObject account() throws Exception {
        // Eight random hex characters, e.g. dm3f9a1c2e, keep accounts from colliding with those of
        // other tests or earlier runs on the same stub.
        String name = "dm" + UUID.randomUUID().toString().substring(0, 8);
        HttpURLConnection signUp = post("https://service.example/mobile_auth",
                "username=" + name + "&email=" + name + "%40example.com&password=secret-pw", null);
        // Adds username and cookie to the sign-up answer. The cookie is the Set-Cookie value up to
        // its first ';', so "sid=abc; Path=/" gives "sid=abc", the pair send() passes back as the
        // sender's session.
        return json(signUp).put("username", name).put("cookie", signUp.getHeaderField("Set-Cookie").split(";")[0]);
    }

    /** A message sent by that account, outside the app. */
    private static void send(JSONObject from, JSONObject to, String body) throws Exception {
        // Posts as the sender, outside the app, and asserts success, so the message exists before
        // the app looks; the body is URL-encoded because it can hold spaces.
        assertTrue(json(post("http://velritec.com/mobile_app/conversation_create_message",
                "id=" + to.getInt("user_id") + "&body=" + URLEncoder.encode(body, "UTF-8"), from.getString("cookie"))).getBoolean("success"));
    }

    private ActivityController<ConversationActivity> openConversation(JSONObject with) throws Exception {
        // The same two extras the inbox puts on its intent, as the first test checks, so this
        // opens the conversation as a click in the inbox would.
        Intent intent = new Intent(app, ConversationActivity.class)
                .putExtra("user_id", with.getInt("user_id")).putExtra("username", with.getString("username"));
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup();
    }

    /** The conversation as shown: one "sender: message|message" a group. */
    private static List<String> shown(Activity conversation) {
        ListView list = (ListView) conversation.findViewById(R.id.conversationListView);
        List<String> groups = new ArrayList<String>();
        // Each adapter position gets a freshly built row. Its username and the TextViews under
        // entries become one string: entries "one" and "two" from ben give "ben: one|two", and a
        // group with no entries gives just "ben:".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ViewGroup entries = (ViewGroup) row.findViewById(R.id.entries);
            StringBuilder text = new StringBuilder(((TextView) row.findViewById(R.id.username)).getText()).append(":");
            for (int j = 0; j < entries.getChildCount(); j++) {
                text.append(j == 0 ? " " : "|").append(((TextView) entries.getChildAt(j)).getText());
            }
            groups.add(text.toString());
        }
        return groups;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theInboxListsConversationsWithTheirMarksRefreshesAndOpensOne() throws Exception {
        // me is the signed-in user; ben only ever writes from outside the app.
        JSONObject me = account(), ben = account();
        StubSession.signIn(app, me.getString("username"), "secret-pw");
        ActivityController<MessagesInboxActivity> controller = Robolectric.buildActivity(MessagesInboxActivity.class).setup();
        MessagesInboxActivity inbox = controller.get();
        final ListView list = (ListView) inbox.findViewById(R.id.messagesListView);
        final View placeholder = inbox.findViewById(R.id.placeholder);
        // With no conversations yet, the placeholder shows and the list stays hidden.
        StubSession.await(() -> placeholder.isShown());
        assertEquals(View.GONE, list.getVisibility());

        // ben writes after the inbox has loaded, so the message can only appear through the first
        // options item, which the test uses to reload.
        send(ben, me, "Hello there");
        RoboMenu menu = new RoboMenu(app);
        inbox.onCreateOptionsMenu(menu);
        inbox.onOptionsItemSelected(menu.getItem(0));
        StubSession.await(() -> list.getAdapter().getCount() == 1);
        assertTrue(list.isShown() && !placeholder.isShown());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(ben.getString("username"), text(row, R.id.name));
        assertEquals("Hello there", text(row, R.id.last_message_text));
        // For a message me hasn't answered, the row is white and shows the online mark but not the
        // replied mark.
        assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.is_online).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.is_replied).getVisibility());

        // Clicking the row must start ConversationActivity for a result, carrying ben's id and
        // name.
        list.performItemClick(row, 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(ConversationActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(ben.getInt("user_id"), opened.intent.getIntExtra("user_id", 0));
        assertEquals(ben.getString("username"), opened.intent.getStringExtra("username"));

        // back from the conversation, where the message was read and answered, the inbox reloads
        ActivityController<ConversationActivity> conversation = openConversation(ben);
        // Opening the conversation until ben's message shows is what marks it read. me's answer is
        // then sent outside the app before the conversation is torn down.
        StubSession.await(() -> shown(conversation.get()).size() == 1);
        send(me, ben, "Hi Ben");
        conversation.pause().stop().destroy();
        // A canceled result is enough to make the inbox reload.
        shadowOf(inbox).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        // The row already exists from before, so the wait is on its last message text rather than
        // on the count.
        StubSession.await(() -> text(list.getAdapter().getView(0, null, list), R.id.last_message_text).equals("Hi Ben"));
        row = list.getAdapter().getView(0, null, list);
        // After the reload, the row shows the replied mark and its background is no longer white.
        assertEquals(View.VISIBLE, row.findViewById(R.id.is_replied).getVisibility());
        assertTrue(((ColorDrawable) row.getBackground()).getColor() != Color.WHITE);
    }

    @Test
    public void theConversationGroupsBySenderSendsKeepsItsStateOnRotationAndShowsRepliesOnTheNextPoll() throws Exception {
        JSONObject me = account(), ben = account();
        StubSession.signIn(app, me.getString("username"), "secret-pw");
        send(ben, me, "one");
        send(ben, me, "two");
        ActivityController<ConversationActivity> controller = openConversation(ben);
        String b = ben.getString("username"), m = me.getString("username");
        // Two messages in a row from ben form one group, not two rows.
        StubSession.await(() -> shown(controller.get()).size() == 1);
        assertEquals(Arrays.asList(b + ": one|two"), shown(controller.get()));

        ((TextView) controller.get().findViewById(R.id.composeEditText)).setText("three");
        controller.get().findViewById(R.id.submitButton).performClick();
        StubSession.await(() -> shown(controller.get()).size() == 2);
        // Sending adds me's message as a second group and empties the compose field. The field is
        // read through the decor view because text() takes a View.
        assertEquals("", text(controller.get().getWindow().getDecorView(), R.id.composeEditText));

        // No await follows, so after recreate() both groups must be back at once, without a new
        // load.
        controller.recreate();
        assertEquals(Arrays.asList(b + ": one|two", m + ": three"), shown(controller.get()));

        // the next poll brings the reply, and the sent message it holds again is not shown twice
        send(ben, me, "four");
        // Pause and resume bring on the next poll without waiting out the poll interval. The
        // expected three groups show that "three" is listed once.
        controller.pause().resume();
        StubSession.await(() -> shown(controller.get()).size() == 3);
        assertEquals(Arrays.asList(b + ": one|two", m + ": three", b + ": four"), shown(controller.get()));
    }

    @Test
    public void aMessagePushRefreshesTheOpenConversationInsteadOfNotifying() throws Exception {
        JSONObject me = account(), ben = account();
        StubSession.signIn(app, me.getString("username"), "secret-pw");
        send(ben, me, "one");
        // register starts a GCM service intent; the test runs it by hand, then waits until the
        // stub lists this registration id as registered.
        GCMRegistrar.register(app, "sender");
        Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        final String device = "/stub/pushes?registration_id=" + GCMRegistrar.getRegistrationId(app);
        StubSession.await(() -> stub(device).optBoolean("registered"));

        ActivityController<ConversationActivity> controller = openConversation(ben);
        StubSession.await(() -> shown(controller.get()).size() == 1);
        send(ben, me, "ping");
        // The stub records what it would push to this device; only ben's "ping" should be there.
        JSONArray pushes = stub(device).getJSONArray("pushes");
        assertEquals(1, pushes.length());
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Builds the RECEIVE intent GCM would deliver, copying every field of the recorded push
        // into string extras.
        for (Iterator<String> keys = pushes.getJSONObject(0).keys(); keys.hasNext(); ) {
            String key = keys.next();
            push.putExtra(key, pushes.getJSONObject(0).getString(key));
        }
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        // The ping joins ben's open group as "ben: one|ping", and no notification may be posted
        // while the conversation is open.
        StubSession.await(() -> shown(controller.get()).get(0).endsWith("|ping"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** Signs in as a new user that ben wrote to, and opens ben's conversation while its first poll fails. */
    private ActivityController<ConversationActivity> openAfterAFailedFirstPoll(JSONObject ben) throws Exception {
        JSONObject me = account();
        StubSession.signIn(app, me.getString("username"), "secret-pw");
        send(ben, me, "one");
        // the network fails for the first poll and all its retries, then comes back
        String drop = "/stub/drop?path=/mobile_app/conversation/" + ben.getInt("user_id") + "&count=";
        // A drop count of 1000 is meant to outlast the first poll and all its retries.
        stub(drop + 1000);
        ActivityController<ConversationActivity> controller = openConversation(ben);
        // The toast is the sign that the first poll has given up. Setting the count back to 0
        // after it lets later polls through.
        StubSession.await(() -> ShadowToast.getTextOfLatestToast() != null);
        stub(drop + 0);
        return controller;
    }

    @Test
    public void aFailedPollIsReportedAndTheNextPollLoads() throws Exception {
        JSONObject ben = account();
        ActivityController<ConversationActivity> controller = openAfterAFailedFirstPoll(ben);
        // The toast must carry the conversation load error text.
        assertEquals(app.getString(R.string.oops_conversation_load_problem), ShadowToast.getTextOfLatestToast());

        // Pause and resume start a new poll at once, and that poll now gets through.
        controller.pause().resume();
        StubSession.await(() -> shown(controller.get()).size() == 1);
        assertEquals(Arrays.asList(ben.getString("username") + ": one"), shown(controller.get()));
    }

    @Test
    public void aFailedPollIsFollowedByTheNextPollWhileTheConversationStaysOpen() throws Exception {
        JSONObject ben = account();
        ActivityController<ConversationActivity> controller = openAfterAFailedFirstPoll(ben);

        // the next poll comes after the poll interval (30 s)
        Thread.sleep(25000);
        // The sleep covers most of the 30 s interval and await covers the rest, so the timed poll
        // loads while the activity stays resumed.
        StubSession.await(() -> shown(controller.get()).size() == 1);
        assertEquals(Arrays.asList(ben.getString("username") + ": one"), shown(controller.get()));
    }
}
