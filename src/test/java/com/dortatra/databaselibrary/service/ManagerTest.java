/*
 * Robolectric tests of three storage behaviours: version checks on a locally versioned
 * subscription row, how a message's image row is matched when the message is saved again, and
 * all-or-nothing room replacement. Before each test, setUp calls LocalStoreTest.resetSingletons,
 * since every manager here is reached through getInstance, and takes the Robolectric application
 * as the context.
 */
package com.dortatra.databaselibrary.service;

import android.content.Context;

import com.sydania.franklysdk.model.message.ImageMessage;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.model.message.TextMessage;
import com.sydania.franklysdk.service.database.ImageMessageDatabaseManager;
import com.sydania.franklysdk.service.database.LocalStoreTest;
import com.sydania.franklysdk.service.database.MessageDatabaseManager;
import com.sydania.franklysdk.service.database.RoomDatabaseManager;
import com.sydania.franklysdk.service.database.SubscriptionDatabaseManager;
import com.sydania.franklysdk.service.database.TextMessageDatabaseManager;
import com.sydania.franklysdk.service.database.model.ImageMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.MessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.SubscriptionDatabaseObject;
import com.sydania.franklysdk.service.database.modelconverter.MessageDatabaseModelConverter;
import com.sydania.franklysdk.service.database.modelconverter.RoomDatabaseModelConverter;
import com.dortatra.databaselibrary.contentprovider.StorageModificationException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The storage rules the SDK's database managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        LocalStoreTest.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    /** A locally versioned row: each save counts the version up; saving an older copy is refused. */
    @Test
    public void savingAStaleCopyOfALocalRowFails() {
        SubscriptionDatabaseManager subscriptions = SubscriptionDatabaseManager.getInstance(context);
        // save returns the stored row. Its id is used to read the row again as the copy that will
        // later be stale.
        SubscriptionDatabaseObject stored = subscriptions.save(new SubscriptionDatabaseObject(7, false));
        SubscriptionDatabaseObject stale = subscriptions.get(stored.getId());

        stored.setSubscribed(true);
        // This second save must raise the version to 2. The copy read earlier still carries the
        // version from before this save.
        assertEquals(2L, (long) subscriptions.save(stored).getVersion());
        try {
            stale.setSubscribed(false);
            // The copy's version is now behind the stored one, so the manager must refuse it with
            // IllegalArgumentException.
            subscriptions.save(stale);
            fail("stale copy saved");
        } catch (IllegalArgumentException expected) {
        }
        // The refused save must not overwrite the subscribed flag set by the accepted save.
        assertEquals(true, subscriptions.get(stored.getId()).isSubscribed());
    }

    /**
     * A message's own row (here an image row) is found by room id and room message id, not by the
     * message row's _id that the converter hands it.
     */
    @Test
    public void aMessageUpdatesItsOwnRowFoundByRoomAndMessageId() {
        Date date = new Date(1);
        // A text message saved first gives the message table a row that is not the image's.
        // Matching by the wrong key would then show up as a changed text body or a second image
        // row, which the assertions below check.
        LocalStoreTest.saveMessage(context, new TextMessage(1L, 7L, 1L, 3L, false, Message.Status.SENT, date, date, "hi"));
        LocalStoreTest.saveMessage(context, new ImageMessage(1L, 7L, 3L, 3L, false, Message.Status.SENT, date, date, "http://img/a"));

        MessageDatabaseObject row = MessageDatabaseManager.getInstance(context).get(7, 3L);
        // Rebuilds the domain message from its message row and its image row, the way a reader of
        // the store would.
        ImageMessage stored = MessageDatabaseModelConverter.convert(row, ImageMessageDatabaseManager.getInstance(context).get(7, 3L));
        stored.setUrlString("http://img/b");
        // Saving again must update the existing image row rather than insert a new one.
        LocalStoreTest.saveMessage(context, stored);

        List<ImageMessageDatabaseObject> images = ImageMessageDatabaseManager.getInstance(context).get();
        // Exactly one image row must exist, it must carry the new url, and the text message's body
        // must be unchanged.
        assertEquals(1, images.size());
        assertEquals("http://img/b", images.get(0).getImageUrlString());
        assertEquals("hi", TextMessageDatabaseManager.getInstance(context).get(7, 1L).getBody());
    }

    /** A replace that fails part-way leaves the table as it was. */
    @Test
    public void aFailedReplaceChangesNothing() throws Exception {
        RoomDatabaseManager rooms = RoomDatabaseManager.getInstance(context);
        // The test starts from a single stored room titled Old.
        rooms.replace(Collections.singletonList(RoomDatabaseModelConverter.convert(LocalStoreTest.room(1, "Old", false))));
        try {
            // Room 2 is valid and comes first in the list. Room 3 has a null title, so the failure
            // happens after part of the batch.
            rooms.replace(Arrays.asList(RoomDatabaseModelConverter.convert(LocalStoreTest.room(2, "New", false)),
                    RoomDatabaseModelConverter.convert(LocalStoreTest.room(3, null, false))));
            fail("room without title stored");
        } catch (StorageModificationException expected) {
        }
        // Room 2 was not added and room 1 was not removed, so the whole replace was rolled back.
        assertEquals(1, rooms.get().size());
        assertEquals("Old", rooms.get(1).getTitle());
    }
}
