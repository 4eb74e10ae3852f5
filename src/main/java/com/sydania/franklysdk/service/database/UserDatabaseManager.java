/*
 * Stores user rows through the generic DatabaseManager base, writing and reading columns in one
 * fixed order: _id, version, avatar_image_url_string, created_on, display_name, modified_on. Both
 * dates are stored as epoch milliseconds via Date.getTime() and rebuilt with new Date(long). A
 * single shared instance comes from the synchronized getInstance.
 */
package com.sydania.franklysdk.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sydania.franklysdk.contentprovider.FranklySdkContentProvider;
import com.sydania.franklysdk.service.database.model.UserDatabaseObject;
import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.Date;

public class UserDatabaseManager extends DatabaseManager<UserDatabaseObject> {
    private static UserDatabaseManager USER_DATABASE_MANAGER = null;

    /**
     * Synchronized lazy creation; a context passed after the first call is not used.
     */
    public synchronized static UserDatabaseManager getInstance(Context context) {
        if (USER_DATABASE_MANAGER == null) {
            USER_DATABASE_MANAGER = new UserDatabaseManager(context);
        }

        return USER_DATABASE_MANAGER;
    }

    private UserDatabaseManager(Context context) {
        super(context);
    }

    @Override
    protected ContentValues generateContentValues(UserDatabaseObject userDatabaseObject) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("_id", userDatabaseObject.getId());
        contentValues.put("version", userDatabaseObject.getVersion());
        contentValues.put("avatar_image_url_string", userDatabaseObject.getAvatarImageUrlString());
        // getCreatedOn() and getModifiedOn() are dereferenced, so a user with either date null
        // throws NullPointerException here.
        contentValues.put("created_on", userDatabaseObject.getCreatedOn().getTime());
        contentValues.put("display_name", userDatabaseObject.getDisplayName());
        contentValues.put("modified_on", userDatabaseObject.getModifiedOn().getTime());

        return contentValues;
    }

    @Override
    protected UserDatabaseObject get(Cursor cursor) {
        // Positional reads that must follow the same column order as generateContentValues.
        int i = -1;

        Long id = cursor.getLong(++i);
        Long version = cursor.getLong(++i);
        String avatarImageUrlString = cursor.getString(++i);
        // Rebuilds the Date from stored milliseconds, so 1000 becomes one second after the epoch.
        Date createdOn = new Date(cursor.getLong(++i));
        String displayName = cursor.getString(++i);
        Date modifiedOn = new Date(cursor.getLong(++i));

        return new UserDatabaseObject(id, version, avatarImageUrlString, createdOn, displayName, modifiedOn);
    }

    @Override
    protected Contract getContract() {
        return FranklySdkContentProvider.USER_CONTRACT;
    }
}
