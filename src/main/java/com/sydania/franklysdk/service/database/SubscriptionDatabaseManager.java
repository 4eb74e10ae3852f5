/*
 * Stores a subscribed flag per room through the DatabaseManager base, behind a shared instance
 * created on first use. get(Cursor) looks columns up by name rather than by position, so it does
 * not depend on projection order. Room lookups take the first matching row, and isStoredNewerThan
 * compares that row's version with one the caller passes in.
 */
package com.sydania.franklysdk.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sydania.franklysdk.contentprovider.FranklySdkContentProvider;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.sydania.franklysdk.service.database.model.SubscriptionDatabaseObject;
import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages storage of the user's subscription in relation to their Rooms.
 */
public class SubscriptionDatabaseManager extends DatabaseManager<SubscriptionDatabaseObject> {

    //region Fields
    private static SubscriptionDatabaseManager SUBSCRIPTION_DATABASE_MANAGER = null;
    //endregion

    //region Singleton
    public static synchronized SubscriptionDatabaseManager getInstance(Context
                                                                               context) {
        // Creation happens once under the class lock; the context passed on later calls goes
        // unused.
        if (SUBSCRIPTION_DATABASE_MANAGER == null) {
            SUBSCRIPTION_DATABASE_MANAGER = new SubscriptionDatabaseManager(context);
        }
        return SUBSCRIPTION_DATABASE_MANAGER;
    }

    private SubscriptionDatabaseManager(Context context) {
        super(context);
    }
    //endregion

    //region Methods
    @Override
    protected ContentValues generateContentValues(SubscriptionDatabaseObject
                                                          subscriptionDatabaseObject) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_id", subscriptionDatabaseObject.getId());
        contentValues.put("version",
                subscriptionDatabaseObject.getVersion());
        contentValues.put("room_id",
                subscriptionDatabaseObject.getRoomId());
        // subscribed is written as 1 or 0.
        contentValues.put("subscribed",
                subscriptionDatabaseObject.isSubscribed() ? 1 : 0);

        return contentValues;
    }

    @Override
    protected SubscriptionDatabaseObject get(Cursor cursor) {
        // getColumnIndex returns -1 for a column the cursor lacks, and reading index -1 then
        // fails, so every column named here must be in the cursor.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long version = cursor.getLong(cursor.getColumnIndex("version"));
        long roomId = cursor.getLong(cursor.getColumnIndex("room_id"));
        // Only a stored 1 reads as subscribed; 0 or any other number reads as not subscribed.
        boolean subscribed = cursor.getLong(cursor.getColumnIndex("subscribed")) == 1;

        return new SubscriptionDatabaseObject(id, version, roomId, subscribed);
    }

    /**
     * Returns the room's first row, or null when there is none; if several rows match, only the
     * first one returned is used.
     */
    public SubscriptionDatabaseObject get(RoomDatabaseObject roomDatabaseObject) {
        long roomId = roomDatabaseObject.getId();
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(roomId));

        List<SubscriptionDatabaseObject> subscriptionDatabaseObjects =
                get("room_id = ?", selectionArgs);

        final int numberOfSubscriptionDatabaseObjects = subscriptionDatabaseObjects.size();

        final SubscriptionDatabaseObject subscriptionDatabaseObject;
        if (numberOfSubscriptionDatabaseObjects == 0) {
            subscriptionDatabaseObject = null;
        } else {
            subscriptionDatabaseObject = subscriptionDatabaseObjects.get(0);
        }

        return subscriptionDatabaseObject;
    }

    /**
     * True when the room's stored subscription is newer than the given version, so that a save
     * of that version failed as stale and may be retried with the stored row.
     */
    public boolean isStoredNewerThan(RoomDatabaseObject roomDatabaseObject, Long version) {
        // Runs one query per call. Example: a stored version of 5 against version 3 gives true,
        // and against 5 or 7 gives false; a null version or no stored row gives false without any
        // comparison.
        SubscriptionDatabaseObject storedSubscriptionDatabaseObject = get(roomDatabaseObject);
        return version != null && storedSubscriptionDatabaseObject != null
                && storedSubscriptionDatabaseObject.getVersion() > version;
    }

    @Override
    protected Contract getContract() {
        return FranklySdkContentProvider.SUBSCRIPTION_CONTRACT;
    }
    //endregion
}
