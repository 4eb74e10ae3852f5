/*
 * Runs every chat job twice through the parameterized runner, once per transport name. The
 * constructor turns the name into the webSocket flag; setUp makes a fresh SDK, records the user id
 * and picks the transport, and tearDown sets it back to REST. Tests call the managers' singletons
 * and check the outcome through the managers or through a Peer that reads the server directly.
 * Failures come back as exceptions: IOException for a refused room change,
 * IllegalArgumentException for a room that is gone and IllegalStateException with the server's
 * text for a banned user.
 */
package com.sydania.franklysdk.network;

import android.content.Context;

import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.model.message.ImageMessage;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.model.message.StickerMessage;
import com.sydania.franklysdk.model.message.TextMessage;
import com.sydania.franklysdk.resources.ResourceManager;
import com.sydania.franklysdk.resources.ResourcePack;
import com.sydania.franklysdk.service.MessageManager;
import com.sydania.franklysdk.service.RoomManager;
import com.sydania.franklysdk.service.UserManager;
import com.sydania.franklysdk.service.database.LocalStoreTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.sydania.franklysdk.network.ChatTestSupport.Peer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The chat jobs through the SDK's managers against the stub server, once over REST and once over the WebSocket. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ChatJobsTest {
    private final boolean webSocket;
    private Context context;
    private long me;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> transports() {
        // Each row is one constructor argument; the name "{0}" labels each run with its transport.
        return Arrays.asList(new Object[]{"rest"}, new Object[]{"websocket"});
    }

    public ChatJobsTest(String transport) {
        // Any name other than "websocket" means REST.
        webSocket = transport.equals("websocket");
    }

    @Before
    public void setUp() throws Exception {
        context = ChatTestSupport.freshSdk();
        me = Authenticator.getInstance(context).getAppUserId();
        ChatTestSupport.useWebSocket(context, webSocket);
    }

    @After
    public void tearDown() throws Exception {
        ChatTestSupport.useWebSocket(context, false);
    }

    /**
     * Searches the full room list rather than fetching one room, and fails the test when the id is
     * missing.
     */
    private Room room(long id) throws Exception {
        for (Room room : RoomManager.getInstance(context).get()) {
            if (room.getId() == id) return room;
        }
        throw new AssertionError("no room " + id);
    }

    private List<Long> ids(List<User> users) {
        List<Long> ids = new ArrayList<>();
        for (User user : users) ids.add(user.getId());
        return ids;
    }

    @Test
    public void readsRooms() throws Exception {
        List<Room> rooms = RoomManager.getInstance(context).get();
        assertEquals("General", rooms.get(0).getTitle());
        assertEquals("Photography", RoomManager.getInstance(context).get(13).getTitle());
    }

    @Test
    public void joinsAndLeavesWithCounts() throws Exception {
        RoomManager rooms = RoomManager.getInstance(context);
        Room general = room(12);
        rooms.join(general);
        // Read after the join, so the leave must lower the count by exactly one.
        int active = rooms.getRoomCounts(general).getActiveUsers();
        assertTrue(ids(UserManager.getInstance(context).getParticipants(general)).contains(me));
        rooms.leave(general);
        assertEquals(active - 1, rooms.getRoomCounts(general).getActiveUsers());
        assertFalse(ids(UserManager.getInstance(context).getParticipants(general)).contains(me));
    }

    @Test
    public void subscribesAndUnsubscribes() throws Exception {
        RoomManager rooms = RoomManager.getInstance(context);
        Room general = room(12);
        rooms.subscribe(general);
        assertTrue(ids(UserManager.getInstance(context).getSubscribers(general)).contains(me));
        rooms.unsubscribe(general);
        assertFalse(ids(UserManager.getInstance(context).getSubscribers(general)).contains(me));

        // with no subscription stored for the room (as after FranklySdk.logout), both still work
        rooms.clearSubscriptionLocalStorage();
        rooms.subscribe(general);
        assertTrue(ids(UserManager.getInstance(context).getSubscribers(general)).contains(me));
        rooms.clearSubscriptionLocalStorage();
        rooms.unsubscribe(general);
        assertFalse(ids(UserManager.getInstance(context).getSubscribers(general)).contains(me));
    }

    /** The server's refusal to join, leave, subscribe or unsubscribe a room that is gone reaches the caller. */
    @Test
    public void refusedRoomChangesFail() throws Exception {
        // A room the server doesn't know; each of the four calls must throw IOException.
        Room gone = LocalStoreTest.room(987654, "Gone", false);
        RoomManager rooms = RoomManager.getInstance(context);
        for (ThrowingRunnable change : new ThrowingRunnable[]{() -> rooms.join(gone), () -> rooms.leave(gone),
                () -> rooms.subscribe(gone), () -> rooms.unsubscribe(gone)}) {
            assertThrows(IOException.class, change);
        }
    }

    @Test
    public void readsPageOfMessages() throws Exception {
        List<Message> page = MessageManager.getInstance(context).get(room(13));
        TextMessage first = (TextMessage) page.get(0);
        assertEquals("What lens do you use for portraits?", first.getBody());
        assertEquals(3L, (long) first.getSenderId());
    }

    @Test
    public void sendsTextStickerAndImage() throws Exception {
        MessageManager messages = MessageManager.getInstance(context);
        Room general = room(12);
        String art = ChatTestSupport.SERVER + "/art/";
        messages.send(new TextMessage(12, me, false, "hello " + webSocket));
        messages.send(new StickerMessage(12, me, false, art + "sticker-smile.png", "smile"));
        // An image message made pending, with the image address as its last argument.
        messages.send(new ImageMessage(1L, 12L, null, me, false, Message.Status.MESSAGE_PENDING, new Date(), new Date(),
                art + "photo.png"));
        List<Long> ids = new ArrayList<>();
        // The last three messages of the room are expected to be the three just sent, all from
        // this user.
        for (Message message : messages.get(general, 3)) {
            ids.add(message.getRoomMessageId());
            assertEquals(me, (long) message.getSenderId());
            if (message instanceof TextMessage) assertEquals("hello " + webSocket, ((TextMessage) message).getBody());
            if (message instanceof StickerMessage) assertEquals("smile", ((StickerMessage) message).getStickerName());
            if (message instanceof ImageMessage) assertEquals(art + "photo.png", ((ImageMessage) message).getUrlString());
        }
        // Three distinct room message ids show that the three sends made three separate messages.
        assertEquals(3, new java.util.HashSet<>(ids).size());
    }

    @Test
    public void flagsMessage() throws Exception {
        MessageManager messages = MessageManager.getInstance(context);
        messages.send(new TextMessage(12, me, false, "flag me"));
        // Passes as long as flagging the newest message throws nothing.
        messages.flag(messages.get(room(12), 1).get(0));
    }

    @Test
    public void readsAndUpdatesUser() throws Exception {
        UserManager users = UserManager.getInstance(context);
        User user = users.get(me, true);
        user.setDisplayName("Renamed " + webSocket);
        users.update(user);
        // A separate peer reads the record from the server, so the new name is known to have been
        // saved there and not only locally.
        assertEquals("Renamed " + webSocket, new Peer("reader").call("GET", "/users/" + me, null)
                .getAsJsonObject().get("display_name").getAsString());
    }

    @Test
    public void readsBanInfo() throws Exception {
        // A fresh SDK user starts unbanned.
        assertFalse(UserManager.getInstance(context).getBanInfo().isBanned());
    }

    @Test
    public void readsStickerPacks() throws Exception {
        List<ResourcePack> packs = ResourceManager.getInstance(context).loadResourcePacks(ResourcePack.TYPE_STICKER_PACK);
        assertEquals("Basic", packs.get(0).getName());
        assertEquals("smile", packs.get(0).getResources().get(0).getName());
    }

    /** A room deleted meanwhile: counts and posting both answer 404, which the callers turn into "room gone". */
    @Test
    public void roomGoneIs404() throws Exception {
        Peer moderator = Peer.moderator();
        long id = moderator.call("POST", "/rooms", "{\"title\":\"Short-lived\"}").getAsJsonObject().get("id").getAsLong();
        moderator.call("DELETE", "/rooms/" + id, null);
        // Built locally with the deleted id, because the server can no longer return the room.
        Room room = new Room(id, 1L, "Short-lived", null, null, null, Room.Status.ACTIVE, false, false, id, new Date());
        try {
            // The 404 must arrive as IllegalArgumentException; reaching fail() means the call
            // wrongly succeeded.
            RoomManager.getInstance(context).getRoomCounts(room);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            MessageManager.getInstance(context).send(new TextMessage(id, me, false, "anyone?"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A banned user's post is refused with 403, which reaches the caller as IllegalStateException with the server's text. */
    @Test
    public void bannedUserCannotPost() throws Exception {
        Peer moderator = Peer.moderator();
        moderator.call("PUT", "/users/" + me + "/ban", "{\"banned\":true}");
        try {
            MessageManager.getInstance(context).send(new TextMessage(12, me, false, "let me in"));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("You are banned from posting.", expected.getMessage());
        } finally {
            // Lifts the ban even when the checks fail, so later tests with the same user can post.
            moderator.call("PUT", "/users/" + me + "/ban", "{\"banned\":false}");
        }
    }
}
