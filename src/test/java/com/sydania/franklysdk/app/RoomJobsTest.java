/*
 * End-to-end Robolectric tests of the room screen against a chat stub. setUp signs the app in
 * through ChatScreens, creates a moderator peer and a second peer, and reads this user's id. Each
 * test makes its own room through the moderator, opens it by tapping it in a real room list,
 * drives the screen, and checks both the views and what the server reports. open and close keep
 * the list and room controllers paired, and tearDown closes whatever is still open, turns the web
 * socket off and deletes the room. Several tests hold back AsyncTask work in a list and run it
 * later, to reproduce a send finishing after an edit or a close.
 */
package com.sydania.franklysdk.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sydania.franklysdk.R;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.network.ChatTestSupport;
import com.sydania.franklysdk.network.ChatTestSupport.Peer;
import com.sydania.franklysdk.network.FranklyClientDelegator;
import com.sydania.franklysdk.service.bus.MessageBus;
import com.sydania.franklysdk.widget.FilterSwitch;
import com.sydania.franklysdk.widget.sticker.StickerImageView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.sydania.franklysdk.app.ChatScreens.await;
import static com.sydania.franklysdk.app.ChatScreens.members;
import static com.sydania.franklysdk.app.ChatScreens.post;
import static com.sydania.franklysdk.app.ChatScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The room screen, opened from the room list, against the chat stub: anna, a peer and the moderator. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {
    private Application app;
    private Peer moderator;
    private Peer peer;
    /**
     * This user's id on the server, compared against the room's participant list.
     */
    private long me;
    /**
     * Set by each test; tearDown deletes this room.
     */
    private long roomId;
    /**
     * Built once per test by open and reused for reopening; tearDown finishes it.
     */
    private ActivityController<RoomListActivity> list;
    /**
     * The latest room screen, which close and tearDown destroy.
     */
    private ActivityController<RoomActivity> room;

    @Before
    public void setUp() throws Exception {
        app = ChatScreens.signedIn();
        moderator = Peer.moderator();
        peer = new Peer("room-peer");
        me = Authenticator.getInstance(app).getAppUserId();
    }

    @After
    public void tearDown() throws Exception {
        // Restores the AsyncTask executor in case a test failed while holding tasks.
        ShadowPausedAsyncTask.reset();
        // The isDestroyed check keeps a room the test already closed from being closed a second
        // time.
        if (room != null && !room.get().isDestroyed()) close();
        if (list != null) list.pause().stop().destroy();
        // the next test signs in again, with a socket of its own
        ChatTestSupport.useWebSocket(app, false);
        try {
            // A failed delete is ignored so that cleanup does not hide the test's own result.
            moderator.call("DELETE", "/rooms/" + roomId, null);
        } catch (IOException gone) {
        }
    }

    /** Taps the room in the list (started the first time) and opens the room screen the tap starts. */
    private RoomActivity open() throws Exception {
        if (list == null) list = Robolectric.buildActivity(RoomListActivity.class).setup();
        ListView rooms = (ListView) list.get().findViewById(R.id.frankly_sdk_room_list_view);
        // position waits until the list holds the room. A null view is enough for the list's click
        // handling.
        rooms.performItemClick(null, ChatScreens.position(rooms, roomId), 0);
        // In Robolectric the tap only records the intent, so the room screen is built from that
        // intent here.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Pausing the list stands in for it going to the background; close resumes it.
        list.pause();
        room = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        return room.get();
    }

    /** Closes the room screen; the list shows again, with the user's ban info read anew. */
    private void close() throws Exception {
        room.pause().stop().destroy();
        list.resume();
        // Waits for the latest dialog to close so the next step starts from a settled list.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The message list is the inner ListView of AnchorAdapterView. Its adapter is wrapped in a
     * HeaderViewListAdapter, and unwrapping it gives the screen's MessageListAdapter.
     */
    private static MessageListAdapter messages(Activity room) {
        ListView list = ((com.sydania.franklysdk.widget.AnchorAdapterView) room.findViewById(R.id.frankly_sdk_message_list))
                .getInnerListView();
        return (MessageListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static ListView messageList(Activity room) {
        return ((com.sydania.franklysdk.widget.AnchorAdapterView) room.findViewById(R.id.frankly_sdk_message_list))
                .getInnerListView();
    }

    /**
     * Types into the input and taps send, as a user would.
     */
    private void send(RoomActivity room, String text) {
        ((TextView) room.findViewById(R.id.frankly_sdk_message_input)).setText(text);
        room.findViewById(R.id.frankly_sdk_send_button).performClick();
    }

    /**
     * Reads the room's messages from the server as the peer and returns the first content of the
     * last message in the array. An empty array makes get(-1) throw.
     */
    private JsonObject lastContent() throws Exception {
        JsonArray page = peer.call("GET", "/rooms/" + roomId + "/messages", null).getAsJsonArray();
        return page.get(page.size() - 1).getAsJsonObject().getAsJsonArray("contents").get(0).getAsJsonObject();
    }

    /**
     * Linear scan by room message id, not by the row id that deletion uses.
     */
    private static boolean holds(MessageListAdapter adapter, long roomMessageId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getRoomMessageId() == roomMessageId) return true;
        }
        return false;
    }

    /**
     * Opening joins the room and shows the latest 50 messages; "load more" brings the older ones; a sent text
     * reaches the server and the list, and text typed while it was sending stays in the field; closing leaves.
     * A message deleted locally stays gone when the list is rebuilt, and takes no other message with it.
     */
    @Test
    public void theRoomShowsTheLatestMessagesLoadsOlderOnesAndSends() throws Exception {
        String[] texts = new String[60];
        for (int i = 0; i < 60; i++) texts[i] = "m" + (i + 1);
        // The peer posts sixty texts, m1 to m60. The checks below on ids 1 and 30 treat room
        // message ids as following this posting order.
        roomId = ChatScreens.room(moderator, peer, texts);
        RoomActivity screen = open();
        MessageListAdapter adapter = messages(screen);
        // Of the 60 messages, only the latest 50 (m11 to m60) appear at first.
        await(() -> adapter.getCount() == 50);
        assertTrue(texts(messageList(screen)).contains("m60"));
        assertTrue(members(peer, roomId, "participants").contains(me));

        // With m11 at index 0, index 19 holds m30, which has room message id 30.
        MessageBus.getInstance(app).onDelete(adapter.getItem(19).getId());
        await(() -> adapter.getCount() == 49 && !holds(adapter, 30));
        ListView list = messageList(screen);
        // There are no header views (checked below), so position 0 of the wrapping adapter is the
        // load-more row. Clicking it brings in m1 to m10.
        list.getAdapter().getView(0, null, list).performClick();
        await(() -> holds(adapter, 1));
        assertEquals(0, list.getHeaderViewsCount());
        List<Runnable> held = new ArrayList<>();
        // The send's tasks are held instead of run, and the normal executor is restored right
        // after, so only the send is delayed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        send(screen, "hello room");
        ShadowPausedAsyncTask.reset();
        TextView input = (TextView) screen.findViewById(R.id.frankly_sdk_message_input);
        // Text is typed while the send is still pending; the field must end as just this text.
        input.append(" and more");
        for (Runnable task : held) task.run();
        // 60 is the 49 left after the deletion, plus the 10 older messages, plus the sent one. The
        // deleted m30 must not come back when the list is rebuilt.
        await(() -> "hello room".equals(lastContent().get("value").getAsString()) && adapter.getCount() == 60);
        assertFalse(holds(adapter, 30));
        assertEquals(" and more", input.getText().toString());

        close();
        // Closing the room must make the server drop this user from the participants.
        await(() -> !members(peer, roomId, "participants").contains(me));
    }

    /** The sticker button opens the panel with the server's packs; a second tap on a sticker sends it, and it is kept as recent. */
    @Test
    public void aStickerFromThePanelIsSentAndKeptAsRecent() throws Exception {
        roomId = ChatScreens.room(moderator, peer, "hi");
        RoomActivity screen = open();
        // Tapping the sticker container opens the panel; the test waits until the stickers are
        // drawn.
        screen.findViewById(R.id.frankly_sdk_sticker_container).performClick();
        View panel = screen.findViewById(R.id.frankly_sdk_sticker_panel);
        await(() -> !ChatScreens.views(panel, StickerImageView.class).isEmpty());
        assertTrue(panel.isShown());
        StickerImageView smile = ChatScreens.views(panel, StickerImageView.class).get(0);
        smile.performClick();
        smile.performClick();
        await(() -> lastContent().has("url"));
        assertEquals("https://app.chat-service.example/art/sticker-smile.png", lastContent().get("url").getAsString());
        // The sent content carries the sticker's image url and its name as the value.
        assertEquals("smile", lastContent().get("value").getAsString());

        close();
        // Recent stickers are written to a file in the app's files directory, so the test waits
        // for that file before reopening.
        await(() -> new File(app.getFilesDir(), ".recentStickers").exists());
        screen = open();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) screen.findViewById(R.id.frankly_sdk_sticker_pager);
        await(() -> pager.getAdapter() != null);
        // with a recent sticker, the panel opens on the recent page (else on the first pack)
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * An image message opens the image viewer; the sticky header opens the single message, where an avatar
     * tapped just before leaving opens nothing afterwards; the sticky-only switch shows just the sticky messages
     * and hides the input; a long press flags another's message.
     */
    @Test
    public void messagesOpenImagesAndStickyOnesAndAreFlagged() throws Exception {
        // The room holds first, a sticky pinned message from the moderator, n1 to n20 and one
        // image: 1 + 1 + 20 + 1 = 23 messages, the count awaited after opening.
        roomId = ChatScreens.room(moderator, peer, "first");
        moderator.call("POST", "/rooms/" + roomId + "/messages",
                "{\"sticky\":true,\"contents\":[{\"type\":\"text/plain\",\"value\":\"pinned\"}]}");
        for (int i = 1; i <= 20; i++) post(peer, roomId, "n" + i);
        peer.call("POST", "/rooms/" + roomId + "/messages",
                "{\"contents\":[{\"type\":\"image/png\",\"url\":\"https://app.chat-service.example/art/photo.png\"}]}");
        RoomActivity screen = open();
        await(() -> messages(screen).getCount() == 23 && texts(screen.findViewById(R.id.frankly_sdk_anchor_view_switcher)).contains("pinned"));

        // Clicking the image content starts the viewer, which is built here from the recorded
        // intent.
        screen.findViewById(R.id.frankly_sdk_image_content).performClick();
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ImageView image = (ImageView) viewer.findViewById(R.id.frankly_sdk_image_content);
        await(() -> image.getDrawable() != null);
        // A tap on the image must finish the viewer.
        image.performClick();
        assertTrue(viewer.isFinishing());

        // The switcher's current child holds the sticky header, and clicking its first child opens
        // the single-message screen.
        android.widget.ViewSwitcher anchor = (android.widget.ViewSwitcher) screen.findViewById(R.id.frankly_sdk_anchor_view_switcher);
        ((android.view.ViewGroup) anchor.getCurrentView()).getChildAt(0).performClick();
        ActivityController<SingleMessageActivity> singleScreen = Robolectric.buildActivity(SingleMessageActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        SingleMessageActivity single = singleScreen.get();
        // The test waits until the moderator's name is in the title and the pinned text is shown.
        await(() -> single.getTitle().toString().startsWith("Moderator - ")
                && texts(single.getWindow().getDecorView()).contains("pinned"));
        List<Runnable> held = new ArrayList<>();
        // The avatar click's tasks are held until the screen is finished and destroyed. When they
        // run afterwards, their result arrives with no screen and must open nothing.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        single.findViewById(R.id.frankly_sdk_avatar_image_container).performClick();
        ShadowPausedAsyncTask.reset();
        single.finish();
        singleScreen.pause().stop().destroy();
        for (Runnable task : held) task.run();
        // Delivers any UI work that the late tasks posted.
        shadowOf(Looper.getMainLooper()).idle();

        CompoundButton stickyOnly = ChatScreens.views(screen.getWindow().getDecorView(), FilterSwitch.class).get(0);
        stickyOnly.setChecked(true);
        // The sticky-only filter leaves only the pinned message and hides the input.
        assertEquals(1, messages(screen).getCount());
        assertFalse(screen.findViewById(R.id.frankly_sdk_message_input).isShown());
        stickyOnly.setChecked(false);
        // Turning the filter off rebuilds the full list; the test waits until n20's row is drawn.
        await(() -> ChatScreens.row(messageList(screen), "n20") != null);

        // n20 was posted by the peer, not this user, so a long press on its row offers flagging.
        ChatScreens.row(messageList(screen), "n20").performLongClick();
        Dialog flag = ShadowDialog.getLatestDialog();
        flag.findViewById(R.id.frankly_sdk_flag_message).performClick();
        await(() -> !flag.isShowing());
        // The flag dialog must close without showing any toast.
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Another user's message appears in the open room. When the socket is lost, a message still goes out (over
     * REST); the socket comes back and brings the signals again, also after a forced deactivation while the
     * room is open.
     */
    @Test
    public void liveMessagesAppearAndLosingTheSocketFallsBackToRest() throws Exception {
        roomId = ChatScreens.room(moderator, peer, "first");
        RoomActivity screen = open();
        FranklyClientDelegator client = FranklyClientDelegator.getInstance(app);
        // Waits for the first message, an open socket and server-side membership, so the live
        // message is posted while the socket is up.
        await(() -> messages(screen).getCount() == 1 && client.webSocketConnected()
                && members(peer, roomId, "participants").contains(me));
        post(peer, roomId, "live one");
        await(() -> texts(messageList(screen)).contains("live one"));

        // Asks the stub to drop its open sockets.
        new OkHttpClient().newCall(new Request.Builder().url("https://app.chat-service.example/stub/drop_sockets")
                .post(RequestBody.create(null, new byte[0])).build()).execute();
        // Duration.ZERO keeps the looper clock still, so no delayed reconnect comes due while
        // waiting.
        await(() -> !client.webSocketConnected(), Duration.ZERO);
        WebSocketActivator.deactivate();
        send(screen, "over rest");
        // The clock is still held, so the send cannot wait for a reconnect and must go out over
        // REST.
        await(() -> "over rest".equals(lastContent().get("value").getAsString()), Duration.ZERO);
        // The socket must still be down after the send.
        assertFalse(client.webSocketConnected());

        // Moves the looper clock on five seconds so delayed reconnect work can come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(client::webSocketConnected);
        post(peer, roomId, "live again");
        await(() -> texts(messageList(screen)).contains("live again"));
    }

    /** A ban closes the room with a notice, and the room then opens with the locked input; a deleted room closes too. */
    @Test
    public void aBanOrTheRoomsDeletionClosesTheRoom() throws Exception {
        roomId = ChatScreens.room(moderator, peer, "first");
        RoomActivity screen = open();
        // The socket must be up so the ban reaches the open room.
        await(() -> messages(screen).getCount() == 1 && FranklyClientDelegator.getInstance(app).webSocketConnected());
        try {
            moderator.call("PUT", "/users/" + me + "/ban", "{\"banned\":true}");
            await(screen::isFinishing);
            // The open room must finish and show the ban text in a toast.
            assertEquals(app.getString(R.string.frankly_sdk_message_user_banned), ShadowToast.getTextOfLatestToast());
            close();
            // Reopened while the user is still banned, the input area must show the ban text.
            RoomActivity locked = open();
            assertTrue(texts(locked.findViewById(R.id.frankly_sdk_message_input_box_container))
                    .contains(app.getString(R.string.frankly_sdk_message_user_banned)));
        } finally {
            // The ban is lifted in finally so this user is not left banned if an assertion above
            // fails.
            moderator.call("PUT", "/users/" + me + "/ban", "{\"banned\":false}");
        }
        // The room screen must finish after the ban is lifted, and it is then closed.
        await(room.get()::isFinishing);
        close();

        RoomActivity open = open();
        await(() -> messages(open).getCount() == 1);
        moderator.call("DELETE", "/rooms/" + roomId, null);
        await(open::isFinishing);
        // Deleting the open room must finish the screen and show the deletion toast.
        assertEquals(app.getString(R.string.frankly_sdk_room_has_been_deleted), ShadowToast.getTextOfLatestToast());
    }

    /** A send that fails after the room screen has closed shows nothing and does not crash. */
    @Test
    public void aSendFailingAfterTheRoomClosedShowsNothing() throws Exception {
        roomId = ChatScreens.room(moderator, peer, "first");
        RoomActivity screen = open();
        await(() -> messages(screen).getCount() == 1);
        List<Runnable> held = new ArrayList<>();
        // The send's tasks are held while the screen is still open.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        send(screen, "too late");
        ShadowPausedAsyncTask.reset();
        // The screen is closed and the room deleted before the held send runs, so that send fails
        // with no screen left.
        close();
        moderator.call("DELETE", "/rooms/" + roomId, null);

        for (Runnable task : held) task.run();
        shadowOf(Looper.getMainLooper()).idle();
        // No toast may appear for a failure that arrives after the screen is gone.
        assertNull(ShadowToast.getLatestToast());
    }
}
