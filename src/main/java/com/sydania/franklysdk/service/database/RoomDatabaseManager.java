/*
 * Converts between RoomDatabaseObject and rows of the room table for the DatabaseManager base,
 * with getContract naming the contract and getInstance handing out one shared instance.
 * generateContentValues writes each field under its column name, and get(Cursor) reads the fields
 * back by position in the same order, so the two must change together.
 */
package com.sydania.franklysdk.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sydania.franklysdk.contentprovider.FranklySdkContentProvider;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.Date;

/**
 * Manages the storage of Room implementations in the underlying storage schema.
 * <p/>
 * Singleton.
 */
public class RoomDatabaseManager extends DatabaseManager<RoomDatabaseObject> {

    //region Fields
    private static RoomDatabaseManager ROOM_DATABASE_MANAGER = null;
    //endregion

    //region Singleton
    public static synchronized RoomDatabaseManager getInstance(Context context) {
        // Creates the shared instance under the class lock on the first call; later calls ignore
        // their context.
        if (ROOM_DATABASE_MANAGER == null) {
            ROOM_DATABASE_MANAGER = new RoomDatabaseManager(context);
        }
        return ROOM_DATABASE_MANAGER;
    }

    private RoomDatabaseManager(Context context) {
        super(context);
    }
    //endregion

    //region Methods
    @Override
    protected ContentValues generateContentValues(RoomDatabaseObject roomDatabaseObject) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_id", roomDatabaseObject.getId());
        contentValues.put("version", roomDatabaseObject.getVersion());
        contentValues.put("title", roomDatabaseObject.getTitle());
        contentValues.put("description", roomDatabaseObject.getDescription());
        contentValues.put("avatar_image_path", roomDatabaseObject.getAvatarImagePath());
        contentValues.put("featured_image_path", roomDatabaseObject.getFeaturedImagePath
                ());
        // Status is written with name(), which is the form that valueOf in get(Cursor) parses
        // back.
        contentValues.put("status_string", roomDatabaseObject.getStatus().name());
        contentValues.put("featured", roomDatabaseObject.isFeatured() ? 1 : 0);
        contentValues.put("list_position", roomDatabaseObject.getListPosition());

        // A null modified time is left out of the values rather than written; get(Cursor) maps a
        // NULL column back to null.
        Date modifiedOn = roomDatabaseObject.getModifiedOn();
        if (modifiedOn != null) {
            contentValues.put("modified_on", modifiedOn.getTime());
        }
        return contentValues;
    }

    @Override
    protected RoomDatabaseObject get(Cursor cursor) {
        // Columns are read by position in the order _id, version, title, description,
        // avatar_image_path, featured_image_path, status_string, featured, list_position,
        // modified_on.
        int i = -1;

        long id = cursor.getLong(++i);
        long version = cursor.getLong(++i);
        String title = cursor.getString(++i);
        String description = cursor.getString(++i);
        String avatarImagePath = cursor.getString(++i);
        String featuredImagePath = cursor.getString(++i);
        String statusString = cursor.getString(++i);
        RoomDatabaseObject.Status status = RoomDatabaseObject.Status.valueOf(statusString);
        // Any nonzero featured value reads as true.
        boolean featured = cursor.getInt(++i) != 0;
        // list_position is read as text so that a NULL column becomes null rather than a number;
        // stored digits such as "12" parse to 12L, and non-numeric text throws
        // NumberFormatException.
        String listPositionString = cursor.getString(++i);
        Long listPosition = listPositionString == null ? null : Long.parseLong(listPositionString);

        Date modifiedOn = cursor.isNull(++i) ? null : new Date(cursor.getLong(i));

        return new RoomDatabaseObject(id,
                version,
                title, description,
                avatarImagePath, featuredImagePath,
                status, featured,
                listPosition,
                modifiedOn);
    }

    @Override
    protected Contract getContract() {
        return FranklySdkContentProvider.ROOM_CONTRACT;
    }
    //endregion
}
