/*
 * Drives the room list screen and its profile dialog under Robolectric against the chat stub
 * server, with a signed-in app and a moderator peer who creates, reads and deletes server records.
 * Each test opens the activity through start, which waits until the sign-in dialog is gone and the
 * first row shows its count. Helpers then find rows by title, scroll them into view, fake a
 * pull-to-refresh and read the user's record through the moderator. The list controller and roomId
 * are shared with tearDown, which destroys the activity, sets the transport back with
 * useWebSocket(false) and deletes any room a test made.
 */
package com.sydania.franklysdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydania.franklysdk.R;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.network.ChatTestSupport;
import com.sydania.franklysdk.network.ChatTestSupport.Peer;
import com.sydania.franklysdk.network.FranklyClientDelegator;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.velritec.MainActivity;
import com.velritec.StubSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.sydania.franklysdk.app.ChatScreens.await;
import static com.sydania.franklysdk.app.ChatScreens.members;
import static com.sydania.franklysdk.app.ChatScreens.row;
import static com.sydania.franklysdk.app.ChatScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The room list (from the home screen's chat item) and the profile dialog, against the chat stub. */
@RunWith(RobolectricTestRunner.class)
public class RoomListJobsTest {
    private Application app;
    private Peer moderator;
    /**
     * The signed-in user's id, looked for in the room's subscribers and used to read the user's
     * own record.
     */
    private long me;
    /**
     * Stays 0 unless a test creates a room; tearDown deletes only a nonzero one.
     */
    private long roomId;
    /**
     * Kept so tearDown can end the activity's lifecycle; null when a test never opened the list.
     */
    private ActivityController<RoomListActivity> list;

    @Before
    public void setUp() throws Exception {
        // Must run before the Authenticator is read, since me comes from this application's
        // signed-in session.
        app = ChatScreens.signedIn();
        moderator = Peer.moderator();
        me = Authenticator.getInstance(app).getAppUserId();
    }

    @After
    public void tearDown() throws Exception {
        // Walks the activity down in Android's order (pause, stop, destroy) so the screen's work
        // stops before the next test.
        if (list != null) list.pause().stop().destroy();
        ChatTestSupport.useWebSocket(app, false);
        if (roomId != 0) {
            try {
                // The room may already be gone, so an IOException here is ignored rather than
                // failing the test.
                moderator.call("DELETE", "/rooms/" + roomId, null);
            } catch (IOException gone) {
            }
        }
    }

    private RoomListActivity start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist when
        // rooms() runs.
        list = Robolectric.buildActivity(RoomListActivity.class, intent).setup();
        // Captured once, outside the lambda, because the wait below polls the same ListView many
        // times.
        ListView rooms = rooms();
        // signed in, the rooms and their counts shown
        await(() -> !ShadowDialog.getLatestDialog().isShowing() && rooms.getChildCount() > 2
                && texts(rooms.getChildAt(0)).get(2).endsWith(" active"));
        return list.get();
    }

    private ListView rooms() {
        return (ListView) list.get().findViewById(R.id.frankly_sdk_room_list_view);
    }

    /** Scrolls the room's row into view (as a finger does: selecting no row) and returns it. */
    private View show(String title) throws Exception {
        ListView rooms = rooms();
        ChatScreens.position(rooms, roomId);
        await(() -> {
            // Each poll moves the list by half its height, so a row several screens down appears
            // after a few polls, and row is polled until it finds the title.
            rooms.scrollListBy(rooms.getHeight() / 2);
            return row(rooms, title) != null;
        });
        return row(rooms, title);
    }

    /** Pulls the list down, as a finger does. */
    private void pull() throws Exception {
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener with no
        // getter, so reflection reads it and calls onRefresh directly without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.get().findViewById(R.id.frankly_sdk_swipe_refresh))).onRefresh();
    }

    private String status(String title) {
        View row = row(rooms(), title);
        // The third text of a row is its count, such as "0 active"; null while the row isn't laid
        // out, which the callers' waits treat as not yet.
        return row == null ? null : texts(row).get(2);
    }

    private long newRoom(String title) throws Exception {
        // The title is put into the JSON by plain concatenation, so it must hold no quote or
        // backslash; the server's new id is returned.
        return moderator.call("POST", "/rooms", "{\"title\":\"" + title + "\"}").getAsJsonObject().get("id").getAsLong();
    }

    /** The chat item of the home screen's menu opens the list of active rooms, with their images and counts. */
    @Test
    public void theChatMenuItemOpensTheRoomList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.frankly_sdk_action_profile)
                .setTitle(app.getString(com.velritec.R.string.menu_chat)));
        // The Intent that MainActivity started is passed to start, so the list opens exactly as
        // the menu launched it.
        start(shadowOf(main).getNextStartedActivity());

        ListView rooms = rooms();
        assertEquals("General", ((Room) rooms.getItemAtPosition(0)).getTitle());
        // Every item that is a Room must be ACTIVE; items of any other type pass the check.
        for (int i = 0; i < rooms.getCount(); i++) {
            Object room = rooms.getItemAtPosition(i);
            assertFalse(room instanceof Room && ((Room) room).getStatus() != Room.Status.ACTIVE);
        }
        List<String> general = texts(rooms.getChildAt(0));
        assertEquals(Arrays.asList("General", "Talk about anything."), general.subList(0, 2));
        // The count is digits followed by " active", for example "12 active".
        assertTrue(general.get(2).matches("\\d+ active"));
        ImageView featured = (ImageView) rooms.getChildAt(0).findViewById(R.id.frankly_sdk_featured_image);
        ImageView avatar = (ImageView) rooms.getChildAt(1).findViewById(R.id.frankly_sdk_avatar_image);
        // Images load asynchronously, so the featured image of row 0 and the avatar of row 1 are
        // awaited until each holds a bitmap.
        await(() -> featured.getDrawable() instanceof BitmapDrawable && avatar.getDrawable() instanceof BitmapDrawable);
    }

    /**
     * A pull reloads the list, which brings a room made while the socket was lost; with the socket back, a
     * user joining the room updates its count.
     */
    @Test
    public void pullToRefreshReloadsAndCountsFollowTheRoom() throws Exception {
        start(null);
        FranklyClientDelegator client = FranklyClientDelegator.getInstance(app);
        await(client::webSocketConnected);
        // The stub drops all open sockets, so the room created next is made while the client has
        // no socket.
        new OkHttpClient().newCall(new Request.Builder().url("https://app.chat-service.example/stub/drop_sockets")
                .post(RequestBody.create(null, new byte[0])).build()).execute();
        await(() -> !client.webSocketConnected(), Duration.ZERO);
        // nanoTime makes the title unique, so rows left by other runs on the same stub can't match
        // it.
        String title = "Pulled " + System.nanoTime();
        roomId = newRoom(title);
        ListView rooms = rooms();
        // The count before the pull; the wait below needs exactly one more row, the room made
        // while the socket was down.
        int count = rooms.getCount();

        pull();
        await(() -> rooms.getCount() == count + 1, Duration.ZERO);
        show(title);
        await(() -> "0 active".equals(status(title)));

        // Advancing the main looper's clock by five simulated seconds lets delayed main-thread
        // work run, which the next line needs before the socket reports connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(client::webSocketConnected);
        // a load over the new socket: the server has it registered for signals once it answers
        pull();
        View loading = list.get().findViewById(R.id.frankly_sdk_activity_indicator);
        // The indicator hiding means the load has answered, so the server has this socket before
        // the peer joins.
        await(() -> loading.getVisibility() != View.VISIBLE);
        Peer peer = new Peer("list-peer");
        // No pull follows, so the count can only reach "1 active" through a signal over the
        // socket.
        peer.call("POST", "/rooms/" + roomId + "/participants/" + peer.id, "{}");
        await(() -> "1 active".equals(status(title)));
    }

    /** The subscribe toggle explains subscribing and unsubscribing the first time each, then acts at once. */
    @Test
    public void theSubscribeToggleExplainsTheFirstTimeOnly() throws Exception {
        String title = "Subscribed " + System.nanoTime();
        // Made before the list opens, so the room is already in the first load.
        roomId = newRoom(title);
        start(null);
        View toggle = show(title).findViewById(R.id.frankly_sdk_room_subscribed);

        // The dialog showing before the click is kept, so the wait can tell when a new dialog has
        // opened.
        AlertDialog signingIn = ShadowAlertDialog.getLatestAlertDialog();
        toggle.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != signingIn);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.frankly_sdk_message_dialog_subscribe), shadowOf(explain).getMessage().toString());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row is looked up afresh each time, because the list may rebind its rows and the
        // earlier toggle view may then no longer show this room.
        await(() -> members(moderator, roomId, "subscribers").contains(me) && show(title).findViewById(R.id.frankly_sdk_room_subscribed).isSelected());

        show(title).findViewById(R.id.frankly_sdk_room_subscribed).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != explain);
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.frankly_sdk_warning), shadowOf(warn).getTitle().toString());
        assertEquals(app.getString(R.string.frankly_sdk_message_dialog_unsubscribe), shadowOf(warn).getMessage().toString());
        warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !members(moderator, roomId, "subscribers").contains(me) && !show(title).findViewById(R.id.frankly_sdk_room_subscribed).isSelected());

        show(title).findViewById(R.id.frankly_sdk_room_subscribed).performClick();
        await(() -> members(moderator, roomId, "subscribers").contains(me));
        // The third click shows no dialog: the latest dialog is still the unsubscribe warning.
        assertEquals(warn, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The profile item opens the user's own profile: names too short, too long or with other characters
     * than letters, digits, spaces and . - _ are refused; a good one is saved. A new avatar from the picker and
     * one from the camera are uploaded and shown.
     */
    @Test
    public void theProfileItemRenamesWithChecksAndUploadsAvatars() throws Exception {
        RoomListActivity screen = start(null);
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.frankly_sdk_action_profile));
        // The dialog fragment is added asynchronously, so its tag is polled before its views are
        // read.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View profile = ((EditProfileDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().getWindow().getDecorView();
        TextView name = (TextView) profile.findViewById(R.id.frankly_sdk_edit_display_name);
        TextView warning = (TextView) profile.findViewById(R.id.frankly_sdk_text_warning);
        View save = profile.findViewById(R.id.frankly_sdk_button_edit_name);
        // The first click on save starts editing; each later click either saves or keeps the field
        // focused.
        save.performClick();
        String[][] refused = {{"ab", "minimum"}, {"A name far too long", "maximum"}, {"anna!", "invalid"}};
        for (String[] bad : refused) {
            name.setText(bad[0]);
            // The expected message is found by name from the pair's suffix, for example "ab" gives
            // frankly_sdk_error_display_name_minimum; it is checked before save, so the warning
            // updates as the text changes.
            int error = app.getResources().getIdentifier("frankly_sdk_error_display_name_" + bad[1], "string", app.getPackageName());
            assertEquals(app.getString(error), warning.getText().toString());
            save.performClick();
            // still editing: nothing was saved
            assertTrue(name.isFocused());
        }
        // Letters, digits and an underscore only, so the name passes every check.
        String good = "Anna_" + (System.nanoTime() % 1000);
        name.setText(good);
        save.performClick();
        await(() -> good.equals(user().get("display_name").getAsString()) && !name.isFocused());

        ImageView avatar = (ImageView) profile.findViewById(R.id.frankly_sdk_image_profile);
        await(() -> avatar.getDrawable() instanceof BitmapDrawable);
        // The current drawable is kept, so the wait below can tell the picked image from the old
        // avatar.
        Object shown = avatar.getDrawable();
        profile.findViewById(R.id.frankly_sdk_button_set_profile_image).performClick();
        profile.findViewById(R.id.frankly_sdk_button_choose_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The picker answers with an image Uri made by the stub session, as a document picker
        // would.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(StubSession.image(app, Color.RED)));
        // Any avatar upload is accepted here; its address is kept so the camera upload must differ
        // from it.
        String picked = uploadedAvatar(null);
        await(() -> avatar.getDrawable() != shown && avatar.getDrawable() instanceof BitmapDrawable);

        profile.findViewById(R.id.frankly_sdk_button_set_profile_image).performClick();
        profile.findViewById(R.id.frankly_sdk_button_take_image).performClick();
        ShadowActivity.IntentForResult take = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        // A 30 by 20 bitmap in the "data" extra stands for the camera's thumbnail result.
        Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        shadowOf(screen).receiveResult(take.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        uploadedAvatar(picked);
        // done: the image choices are put away
        await(() -> profile.findViewById(R.id.frankly_sdk_container_choose_image).getVisibility() == View.INVISIBLE);
    }

    private com.google.gson.JsonObject user() throws Exception {
        return moderator.call("GET", "/users/" + me, null).getAsJsonObject();
    }

    /** Waits for a new uploaded avatar on the user's record, and returns its address. */
    private String uploadedAvatar(String previous) throws Exception {
        // A one-element array, because the lambda can capture only effectively final locals; it
        // carries the last address out of the wait.
        String[] url = {null};
        await(() -> {
            url[0] = user().get("avatar_image_url").getAsString();
            return url[0].startsWith("https://app.chat-service.example/uploads/useravatar-") && !url[0].equals(previous);
        });
        return url[0];
    }
}
