/*
 * Checks that changes other users make through the chat server's REST endpoints come back over the
 * WebSocket to this signed-in SDK: into the change listeners of the message, room and ban
 * managers, and for messages into the local store as well. Each test starts from a fresh SDK with
 * the socket connected, and ends by turning the socket off. Each test drives the server through a
 * Peer, then polls with await until a Collector has seen the expected change. await also runs the
 * main looper, which is where the buses deliver. Room 12 serves as the shared room and is joined
 * and left within a test.
 */
package com.sydania.franklysdk.network;

import android.content.Context;

import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.model.BanInfo;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.StoredObject;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.model.message.TextMessage;
import com.sydania.franklysdk.service.Manager;
import com.sydania.franklysdk.service.MessageManager;
import com.sydania.franklysdk.service.RoomManager;
import com.sydania.franklysdk.service.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.sydania.franklysdk.network.ChatTestSupport.Peer;
import static com.sydania.franklysdk.network.ChatTestSupport.await;
import static org.junit.Assert.assertEquals;

/** Signals the server pushes over the WebSocket when other users change a room, a message or a ban. */
@RunWith(RobolectricTestRunner.class)
public class ChatSignalsTest {
    /**
     * The application context of the fresh SDK that setUp builds for each test.
     */
    private Context context;
    /**
     * This run's app user id, which the ban test uses as the target of the moderator's ban calls.
     */
    private long me;

    /** What a bus hands its listeners. */
    static final class Collector<T extends StoredObject> implements Manager.OnChangeListener<T> {
        /**
         * Copy-on-write lets the await conditions stream over the list while a delivery appends to
         * it, with no ConcurrentModificationException.
         */
        final List<T> changed = new CopyOnWriteArrayList<>();
        final List<Long> deleted = new CopyOnWriteArrayList<>();

        @Override
        public void onChange(T object) {
            changed.add(object);
        }

        @Override
        public void onChange(List<T> objects) {
            // A batch is flattened into the same list, so a condition can't tell a single change
            // from part of a batch.
            changed.addAll(objects);
        }

        @Override
        public void onDelete(long id) {
            deleted.add(id);
        }
    }

    @Before
    public void setUp() throws Exception {
        // freshSdk drops the old singletons and installs the sign-in listener, so the
        // Authenticator on the next line is a new one bound to this context.
        context = ChatTestSupport.freshSdk();
        me = Authenticator.getInstance(context).getAppUserId();
        // Returns only once the delegator reports a connection, or fails after 10 seconds, so a
        // peer's later call can be pushed over this socket.
        ChatTestSupport.useWebSocket(context, true);
    }

    @After
    public void tearDown() throws Exception {
        // Waits until the delegator reports it is disconnected before the next test resets the
        // SDK.
        ChatTestSupport.useWebSocket(context, false);
    }

    @Test
    public void pushedMessageLandsInStoreAndBus() throws Exception {
        // Room 12 is joined before the peer posts and left at the end.
        Room general = RoomManager.getInstance(context).get(12);
        RoomManager.getInstance(context).join(general);
        Collector<Message> bus = new Collector<>();
        MessageManager.getInstance(context).registerForChanges(bus);
        // The nanoTime suffix keeps the text unique, so an older message with the same body can't
        // satisfy the checks below.
        String text = "from a peer " + System.nanoTime();
        // The id in the POST reply is the room message id that the pushed message must carry.
        long id = new Peer("peer").call("POST", "/rooms/12/messages",
                "{\"contents\":[{\"tag\":\"body\",\"type\":\"text/plain\",\"value\":\"" + text + "\"}]}")
                .getAsJsonObject().get("id").getAsLong();

        // Matching on the id, not on the list size, ignores any other change the bus delivers
        // first.
        await(() -> bus.changed.stream().anyMatch(m -> m.getRoomMessageId() == id));
        // The cast holds because the peer posted a text/plain body.
        assertEquals(text, ((TextMessage) bus.changed.get(bus.changed.size() - 1)).getBody());
        // The push also reached the local store, where the message is read by room 12 and its room
        // message id.
        assertEquals(text, MessageManager.getInstance(context).getTextMessage(12, id).getBody());
        RoomManager.getInstance(context).leave(general);
    }

    @Test
    public void roomUpdateAndDeleteReachRoomBus() throws Exception {
        Collector<Room> bus = new Collector<>();
        // a listener that leaves the bus in its own callback takes no other listener's event with it
        RoomManager.getInstance(context).registerForChanges(new Manager.OnChangeListener<Room>() {
            @Override
            public void onChange(Room room) {
                // Registered before the bus, this listener removes itself while the rename is
                // being delivered, so the bus still getting the rename shows that removal during
                // dispatch skips no one.
                if (room.getTitle().equals("Pop-up renamed")) RoomManager.getInstance(context).unregisterForChanges(this);
            }

            @Override
            public void onChange(List<Room> rooms) {
            }

            @Override
            public void onDelete(long id) {
            }
        });
        RoomManager.getInstance(context).registerForChanges(bus);
        Peer moderator = Peer.moderator();
        // A room of its own, so renaming and deleting it leaves the shared rooms unchanged.
        long id = moderator.call("POST", "/rooms", "{\"title\":\"Pop-up\"}").getAsJsonObject().get("id").getAsLong();
        moderator.call("PUT", "/rooms/" + id, "{\"title\":\"Pop-up renamed\"}");
        await(() -> bus.changed.stream().anyMatch(r -> r.getId() == id && r.getTitle().equals("Pop-up renamed")));

        moderator.call("DELETE", "/rooms/" + id, null);
        // The delete arrives as an id through onDelete, not as a changed Room.
        await(() -> bus.deleted.contains(id));
    }

    @Test
    public void banChangeReachesBanInfoBus() throws Exception {
        Collector<BanInfo> bus = new Collector<>();
        UserManager.getInstance(context).registerForBanInfoChanges(bus);
        Peer moderator = Peer.moderator();
        try {
            // The finally block lifts the ban even if this await times out, so later tests in the
            // run are not signed in as a banned user.
            moderator.call("PUT", "/users/" + me + "/ban", "{\"banned\":true}");
            await(() -> bus.changed.stream().anyMatch(BanInfo::isBanned));
        } finally {
            moderator.call("PUT", "/users/" + me + "/ban", "{\"banned\":false}");
        }
        // The last BanInfo delivered must be the lifted ban, not just any unbanned one.
        await(() -> !bus.changed.get(bus.changed.size() - 1).isBanned());
    }

    /** Disconnecting closes the socket, so the server no longer counts this user online in the room. */
    @Test
    public void disconnectClosesSocket() throws Exception {
        Room general = RoomManager.getInstance(context).get(12);
        RoomManager.getInstance(context).join(general);
        Peer peer = new Peer("counter");
        // Baseline taken while this user is joined and connected, so it includes this user.
        int online = peer.call("GET", "/rooms/12/count", null).getAsJsonObject().get("online").getAsInt();

        // Waits for the socket to close, then gives the server 2 seconds to drop the online count
        // by exactly one.
        ChatTestSupport.useWebSocket(context, false);
        await(() -> peer.call("GET", "/rooms/12/count", null).getAsJsonObject().get("online").getAsInt() == online - 1,
                2_000);
        RoomManager.getInstance(context).leave(general);
    }
}
