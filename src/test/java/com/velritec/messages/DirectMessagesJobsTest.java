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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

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
        ConversationManager.dieCurrentManager();
    }

    /** A request to the stub server outside the app (as another user, or a test hook); its JSON answer. */
    private static JSONObject call(String url, String cookie, String form) {
        try {
            return request(url, cookie, form);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject request(String url, String cookie, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            if (c.getHeaderField("Set-Cookie") != null) {
                answer.put("cookie", c.getHeaderField("Set-Cookie").split(";")[0]);
            }
            return answer;
        }
    }

    /** A new account on the stub: user_id, username and its session cookie. */
    private static JSONObject account() throws Exception {
        String name = "dm" + UUID.randomUUID().toString().substring(0, 8);
        return call("https://service.example/mobile_auth", null,
                "username=" + name + "&email=" + name + "%40example.com&password=secret-pw").put("username", name);
    }

    private static void send(JSONObject from, JSONObject to, String body) throws Exception {
        assertTrue(call("http://velritec.com/mobile_app/conversation_create_message", from.getString("cookie"),
                "id=" + to.getInt("user_id") + "&body=" + URLEncoder.encode(body, "UTF-8")).getBoolean("success"));
    }

    private ActivityController<ConversationActivity> openConversation(JSONObject with) throws Exception {
        Intent intent = new Intent(app, ConversationActivity.class)
                .putExtra("user_id", with.getInt("user_id")).putExtra("username", with.getString("username"));
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup();
    }

    /** The conversation as shown: one "sender: message|message" a group. */
    private static List<String> shown(Activity conversation) {
        ListView list = (ListView) conversation.findViewById(R.id.conversationListView);
        List<String> groups = new ArrayList<String>();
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
        JSONObject me = account(), ben = account();
        StubSession.signIn(app, me.getString("username"), "secret-pw");
        ActivityController<MessagesInboxActivity> controller = Robolectric.buildActivity(MessagesInboxActivity.class).setup();
        MessagesInboxActivity inbox = controller.get();
        final ListView list = (ListView) inbox.findViewById(R.id.messagesListView);
        final View placeholder = inbox.findViewById(R.id.placeholder);
        StubSession.await(() -> placeholder.isShown());
        assertEquals(View.GONE, list.getVisibility());

        send(ben, me, "Hello there");
        RoboMenu menu = new RoboMenu(app);
        inbox.onCreateOptionsMenu(menu);
        inbox.onOptionsItemSelected(menu.getItem(0));
        StubSession.await(() -> list.getAdapter().getCount() == 1);
        assertTrue(list.isShown() && !placeholder.isShown());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(ben.getString("username"), text(row, R.id.name));
        assertEquals("Hello there", text(row, R.id.last_message_text));
        assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.is_online).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.is_replied).getVisibility());

        list.performItemClick(row, 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(ConversationActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(ben.getInt("user_id"), opened.intent.getIntExtra("user_id", 0));
        assertEquals(ben.getString("username"), opened.intent.getStringExtra("username"));

        // back from the conversation, where the message was read and answered, the inbox reloads
        ActivityController<ConversationActivity> conversation = openConversation(ben);
        StubSession.await(() -> shown(conversation.get()).size() == 1);
        send(me, ben, "Hi Ben");
        conversation.pause().stop().destroy();
        shadowOf(inbox).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        StubSession.await(() -> text(list.getAdapter().getView(0, null, list), R.id.last_message_text).equals("Hi Ben"));
        row = list.getAdapter().getView(0, null, list);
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
        StubSession.await(() -> shown(controller.get()).size() == 1);
        assertEquals(Arrays.asList(b + ": one|two"), shown(controller.get()));

        ((TextView) controller.get().findViewById(R.id.composeEditText)).setText("three");
        controller.get().findViewById(R.id.submitButton).performClick();
        StubSession.await(() -> shown(controller.get()).size() == 2);
        assertEquals("", text(controller.get().getWindow().getDecorView(), R.id.composeEditText));

        controller.recreate();
        assertEquals(Arrays.asList(b + ": one|two", m + ": three"), shown(controller.get()));

        // the next poll brings the reply, and the sent message it holds again is not shown twice
        send(ben, me, "four");
        controller.pause().resume();
        StubSession.await(() -> shown(controller.get()).size() == 3);
        assertEquals(Arrays.asList(b + ": one|two", m + ": three", b + ": four"), shown(controller.get()));
    }

    @Test
    public void aMessagePushRefreshesTheOpenConversationInsteadOfNotifying() throws Exception {
        JSONObject me = account(), ben = account();
        StubSession.signIn(app, me.getString("username"), "secret-pw");
        send(ben, me, "one");
        GCMRegistrar.register(app, "sender");
        ServiceController<GCMIntentService> registration = Robolectric.buildService(GCMIntentService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        StubSession.await(() -> GCMRegistrar.getRegistrationId(app).length() > 0);
        final String device = "https://photoapp.example/stub/pushes?registration_id=" + GCMRegistrar.getRegistrationId(app);
        StubSession.await(() -> call(device, null, null).optBoolean("registered"));
        registration.destroy();

        ActivityController<ConversationActivity> controller = openConversation(ben);
        StubSession.await(() -> shown(controller.get()).size() == 1);
        send(ben, me, "ping");
        JSONArray pushes = call(device, null, null).getJSONArray("pushes");
        assertEquals(1, pushes.length());
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Iterator<String> keys = pushes.getJSONObject(0).keys(); keys.hasNext(); ) {
            String key = keys.next();
            push.putExtra(key, pushes.getJSONObject(0).getString(key));
        }
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 2);
        StubSession.await(() -> shown(controller.get()).get(0).endsWith("|ping"));
        service.destroy();
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void aFailedPollIsReportedAndTheNextPollLoads() throws Exception {
        JSONObject me = account(), ben = account();
        StubSession.signIn(app, me.getString("username"), "secret-pw");
        send(ben, me, "one");
        // the first poll and its retries lose their connection
        new URL("http://velritec.com/stub/drop?count=6&path=/mobile_app/conversation/" + ben.getInt("user_id")).openStream().close();
        ActivityController<ConversationActivity> controller = openConversation(ben);
        StubSession.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.oops_conversation_load_problem), ShadowToast.getTextOfLatestToast());

        controller.pause().resume();
        StubSession.await(() -> shown(controller.get()).size() == 1);
        assertEquals(Arrays.asList(ben.getString("username") + ": one"), shown(controller.get()));
    }
}
