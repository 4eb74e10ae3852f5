/*
 * Exercises the chat SDK's database managers against the real content provider under Robolectric.
 * The helpers convert models to rows and back in the way the manager classes named in their
 * comments do. Rooms are stored with one subscription row each and replaced as a whole list. A
 * message is stored as a base row plus a row of its own kind, keyed by room id and room message
 * id, and read in pages. The tests also cover refusing a stale user, messages without a room
 * message id, and emptying every table. resetSingletons is public so the chat tests can reset the
 * same managers.
 */
package com.sydania.franklysdk.service.database;

import android.content.Context;
import android.util.Pair;

import com.sydania.franklysdk.model.BanInfo;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.model.message.ImageMessage;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.model.message.StickerMessage;
import com.sydania.franklysdk.model.message.TextMessage;
import com.sydania.franklysdk.service.database.model.ImageMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.MessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.sydania.franklysdk.service.database.model.StickerMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.SubscriptionDatabaseObject;
import com.sydania.franklysdk.service.database.model.TextMessageDatabaseObject;
import com.sydania.franklysdk.service.database.modelconverter.BanInfoDatabaseModelConverter;
import com.sydania.franklysdk.service.database.modelconverter.MessageDatabaseModelConverter;
import com.sydania.franklysdk.service.database.modelconverter.RoomDatabaseModelConverter;
import com.sydania.franklysdk.service.database.modelconverter.UserDatabaseModelConverter;
import com.dortatra.databaselibrary.model.DatabaseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The chat SDK's local store: its database managers over the real content provider.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    /**
     * Read after the reset, so the first getInstance of each manager binds to this context.
     */
    private Context context;

    /**
     * The database managers are singletons bound to the first context; each test gets its own.
     */
    public static void resetSingletons() throws Exception {
        // A static field whose type is its own class is taken as the singleton holder and nulled,
        // and no other static field is touched.
        for (Class<?> c : Arrays.asList(BanInfoDatabaseManager.class, ImageMessageDatabaseManager.class,
                MessageDatabaseManager.class, RoomDatabaseManager.class, StickerMessageDatabaseManager.class,
                SubscriptionDatabaseManager.class, TextMessageDatabaseManager.class, UserDatabaseManager.class)) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The id is passed again as the tenth argument, the list position, so rooms 7 and 8 sort in id
     * order. The modification date is fixed at 5 ms.
     */
    public static Room room(long id, String title, boolean subscribed) {
        return new Room(id, 1L, title, null, null, null, Room.Status.ACTIVE, false, subscribed, id, new Date(5));
    }

    /** What RoomManager.replace stores: the room rows and one subscription row each. */
    private void replaceRooms(Room... rooms) throws Exception {
        List<RoomDatabaseObject> roomRows = new ArrayList<>();
        List<SubscriptionDatabaseObject> subscriptionRows = new ArrayList<>();
        for (Room room : rooms) {
            roomRows.add(RoomDatabaseModelConverter.convert(room));
            // One subscription row per room, keyed by the room id and carrying its subscribed
            // flag.
            subscriptionRows.add(new SubscriptionDatabaseObject(room.getId(), room.isSubscribed()));
        }
        RoomDatabaseManager.getInstance(context).replace(roomRows);
        // Rooms are replaced before subscriptions, so both tables end up holding the same room
        // ids.
        SubscriptionDatabaseManager.getInstance(context).replace(subscriptionRows);
    }

    /** What RoomManager.get() reads locally. */
    private List<String> storedRooms() {
        List<String> rooms = new ArrayList<>();
        for (RoomDatabaseObject row : RoomDatabaseManager.getInstance(context).get()) {
            // The subscription is found from the room row, and the converter merges its flag into
            // the Room.
            Room room = RoomDatabaseModelConverter.convert(row, SubscriptionDatabaseManager.getInstance(context).get(row));
            // Encodes id, title and flag as one string so that whole lists compare in a single
            // assertion.
            rooms.add(room.getId() + ":" + room.getTitle() + ":" + room.isSubscribed());
        }
        return rooms;
    }

    @Test
    public void roomsAreStoredWithTheirSubscriptionAndReplacedAsAWholeList() throws Exception {
        replaceRooms(room(7, "Music", true), room(8, "Films", false));
        assertEquals(Arrays.asList("7:Music:true", "8:Films:false"), storedRooms());

        // Room 7 is absent from the new list, so replace drops it; room 8 takes the new title and
        // flag.
        replaceRooms(room(8, "Films!", true));
        assertEquals(Collections.singletonList("8:Films!:true"), storedRooms());
        // Replace also dropped room 7's subscription row instead of leaving it behind.
        assertEquals(1, SubscriptionDatabaseManager.getInstance(context).get().size());
    }

    /** A room the server sends without list position and date is stored and read back as such. */
    @Test
    public void roomWithoutListPositionOrDateIsStored() throws Exception {
        // The last two nulls are the list position and the modification date.
        replaceRooms(new Room(9L, 1L, "Quiet", null, null, null, Room.Status.ACTIVE, false, false, null, null));
        RoomDatabaseObject stored = RoomDatabaseManager.getInstance(context).get(9);
        assertNull(stored.getListPosition());
        assertNull(stored.getModifiedOn());
    }

    /** What MessageManager.save writes for a new message: the message row, then its own row. */
    public static void saveMessage(Context context, Message message) {
        // The pair holds the base row first and the row of its kind second; the wildcard covers
        // the three kinds of row.
        Pair<MessageDatabaseObject, ? extends DatabaseObject> rows = MessageDatabaseModelConverter.convert(message);
        MessageDatabaseManager.getInstance(context).save(rows.first);
        // The cast must match the type, and default stores any other type as a text row.
        switch (message.getType()) {
            case IMAGE: ImageMessageDatabaseManager.getInstance(context).save((ImageMessageDatabaseObject) rows.second); break;
            case STICKER: StickerMessageDatabaseManager.getInstance(context).save((StickerMessageDatabaseObject) rows.second); break;
            default: TextMessageDatabaseManager.getInstance(context).save((TextMessageDatabaseObject) rows.second);
        }
    }

    static Message message(long roomMessageId, long sentOn) {
        Date date = new Date(sentOn);
        // The id modulo 3 picks the kind: 0 image, 1 sticker, 2 text, so 4 is a sticker, 5 text
        // and 6 an image. sentOn is 1000 times the id, so a higher id is newer.
        switch ((int) (roomMessageId % 3)) {
            case 0: return new ImageMessage(1L, 7L, roomMessageId, 3L, false, Message.Status.SENT, date, date, "http://img/" + roomMessageId);
            case 1: return new StickerMessage(1L, 7L, roomMessageId, 3L, false, Message.Status.SENT, date, date, "http://st/" + roomMessageId, "smile");
            default: return new TextMessage(1L, 7L, roomMessageId, 3L, false, Message.Status.SENT, date, date, "text " + roomMessageId);
        }
    }

    /** What MessageManager.getLocally reads: a page of message rows, each joined to its own row. */
    private List<String> page(MessageDatabaseObject offset, int count) {
        // Only the room row's id, 7, matters for the query; the title and flag are not used.
        RoomDatabaseObject room = RoomDatabaseModelConverter.convert(room(7, "Music", false));
        List<String> page = new ArrayList<>();
        // Without an offset, the newest count rows; with one, the count rows older than the offset
        // row.
        for (MessageDatabaseObject row : offset == null ? MessageDatabaseManager.getInstance(context).get(room, count)
                : MessageDatabaseManager.getInstance(context).get(room, offset, count)) {
            long id = row.getRoomMessageId();
            switch (row.getType()) {
                case IMAGE: page.add(MessageDatabaseModelConverter.convert(row, ImageMessageDatabaseManager.getInstance(context).get(7, id)).getUrlString()); break;
                // The sticker name is followed by the id because every sticker here is named
                // smile.
                case STICKER: page.add(MessageDatabaseModelConverter.convert(row, StickerMessageDatabaseManager.getInstance(context).get(7, id)).getStickerName() + id); break;
                // The text manager takes a list of ids and returns a list, and only its first row
                // is used.
                default: page.add(MessageDatabaseModelConverter.convert(row, TextMessageDatabaseManager.getInstance(context).get(7, Collections.singletonList(id)).get(0)).getBody());
            }
        }
        return page;
    }

    @Test
    public void messagesOfAllKindsArePagedNewestPageFirst() {
        for (long id = 1; id <= 6; id++) {
            saveMessage(context, message(id, 1000 * id));
        }
        // The newest three are ids 4 to 6, returned oldest first within the page: 4 sticker, 5
        // text, 6 image.
        assertEquals(Arrays.asList("smile4", "text 5", "http://img/6"), page(null, 3));
        // The offset is the base row of room 7, id 4.
        MessageDatabaseObject offset = MessageDatabaseManager.getInstance(context).get(7, 4L);
        // The two rows older than id 4 are 2 (text) and 3 (image); the offset row itself is not
        // included.
        assertEquals(Arrays.asList("text 2", "http://img/3"), page(offset, 2));
    }

    @Test
    public void usersAndBanInfoAreStoredAndAStaleUserIsRefused() {
        UserDatabaseManager users = UserDatabaseManager.getInstance(context);
        users.save(UserDatabaseModelConverter.convert(new User(3L, 2L, null, new Date(1), "Ann", new Date(2))));
        assertEquals("Ann", UserDatabaseModelConverter.convert(users.get(3)).getDisplayName());

        // This save has a lower second argument and an older last date; it returns null and leaves
        // Ann stored.
        assertNull(users.save(UserDatabaseModelConverter.convert(new User(3L, 1L, null, new Date(1), "Old", new Date(1)))));
        assertEquals("Ann", users.get(3).getDisplayName());

        BanInfoDatabaseManager.getInstance(context).save(BanInfoDatabaseModelConverter.convert(
                new BanInfo(1L, 1L, true, new Date(1), new Date(2), 3L)));
        // The last BanInfo argument is user 3, and the row is found again by that user id.
        assertTrue(BanInfoDatabaseModelConverter.convert(BanInfoDatabaseManager.getInstance(context).getByUserId(3)).isBanned());
    }

    /** A message the server has not numbered yet is read back without a room message id, and deleted by that. */
    @Test
    public void aMessageWithoutRoomMessageIdIsReadBackAndDeleted() {
        Date date = new Date(1);
        // Each pending message sits in its own room, 7, 8 and 9, so a lookup by room and a null id
        // finds exactly one row.
        Message[] pending = {new TextMessage(1L, 7L, null, 3L, false, Message.Status.MESSAGE_PENDING, date, date, "pending"),
                new ImageMessage(1L, 8L, null, 3L, false, Message.Status.MEDIA_PENDING, date, date, "http://img/p"),
                new StickerMessage(1L, 9L, null, 3L, false, Message.Status.MESSAGE_PENDING, date, date, "http://st/p", "smile")};
        for (Message message : pending) {
            saveMessage(context, message);
        }
        MessageDatabaseManager messages = MessageDatabaseManager.getInstance(context);
        // The cast picks the single-id overload; a bare null would also fit the overload that
        // takes a list.
        TextMessageDatabaseObject text = TextMessageDatabaseManager.getInstance(context).get(7, (Long) null);
        ImageMessageDatabaseObject image = ImageMessageDatabaseManager.getInstance(context).get(8, (Long) null);
        StickerMessageDatabaseObject sticker = StickerMessageDatabaseManager.getInstance(context).get(9, (Long) null);
        assertNull(MessageDatabaseModelConverter.convert(messages.get(7, (Long) null), text).getRoomMessageId());
        assertNull(MessageDatabaseModelConverter.convert(messages.get(8, (Long) null), image).getRoomMessageId());
        assertNull(MessageDatabaseModelConverter.convert(messages.get(9, (Long) null), sticker).getRoomMessageId());

        // Each delete returns the number of rows removed: one row of each kind.
        assertEquals(1, TextMessageDatabaseManager.getInstance(context).delete(text));
        assertEquals(1, ImageMessageDatabaseManager.getInstance(context).delete(image));
        assertEquals(1, StickerMessageDatabaseManager.getInstance(context).delete(sticker));
        for (long room = 7; room <= 9; room++) {
            // The base rows are found and deleted by room and null id, after their own rows.
            assertEquals(1, messages.delete(messages.get(room, (Long) null)));
        }
        // All three base rows are gone.
        assertEquals(0, messages.get().size());
    }

    /** The storage part of FranklySdk.clear: every table is emptied. */
    @Test
    public void clearEmptiesTheLocalStorage() throws Exception {
        replaceRooms(room(7, "Music", true));
        // Id 5 is a text message, since 5 modulo 3 is 2, so only the base and text tables get a
        // row from it.
        saveMessage(context, message(5, 5));
        UserDatabaseManager.getInstance(context).save(UserDatabaseModelConverter.convert(new User(3L, 2L, null, new Date(1), "Ann", new Date(2))));

        RoomDatabaseManager.getInstance(context).delete();
        SubscriptionDatabaseManager.getInstance(context).delete();
        MessageDatabaseManager.getInstance(context).delete();
        TextMessageDatabaseManager.getInstance(context).delete();
        UserDatabaseManager.getInstance(context).delete();
        BanInfoDatabaseManager.getInstance(context).delete();

        assertEquals(Collections.emptyList(), storedRooms());
        // The sum is zero only if the message, text and user tables are all empty.
        assertEquals(0, MessageDatabaseManager.getInstance(context).get().size() + TextMessageDatabaseManager.getInstance(context).get().size()
                + UserDatabaseManager.getInstance(context).get().size());
    }
}
