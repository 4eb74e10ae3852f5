/*
 * Stores ban records through the SDK content provider and reads them back, as a lazily created
 * singleton built on the shared database manager. generateContentValues and get(Cursor) mirror
 * each other: the first writes six columns, and the second reads them back by position in the same
 * order. Both must therefore change together with the contract's column list. Lookups by user
 * filter on user_id and return the first match or null.
 */
package com.sydania.franklysdk.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sydania.franklysdk.contentprovider.FranklySdkContentProvider;
import com.sydania.franklysdk.service.database.model.BanInfoDatabaseObject;
import com.sydania.franklysdk.service.database.model.UserDatabaseObject;
import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BanInfoDatabaseManager extends DatabaseManager<BanInfoDatabaseObject> {

    private static BanInfoDatabaseManager BAN_INFO_DATABASE_MANAGER = null;

    public static synchronized BanInfoDatabaseManager getInstance(final Context context) {
        if (BAN_INFO_DATABASE_MANAGER == null) {
            BAN_INFO_DATABASE_MANAGER = new BanInfoDatabaseManager(context);
        }
        return BAN_INFO_DATABASE_MANAGER;
    }

    private BanInfoDatabaseManager(final Context context) {
        super(context);
    }

    @Override
    protected ContentValues generateContentValues(final BanInfoDatabaseObject banInfoDatabaseObject) {
        final ContentValues contentValues = new ContentValues();

        contentValues.put("_id", banInfoDatabaseObject.getId());
        contentValues.put("version", banInfoDatabaseObject.getVersion());
        // Booleans are stored as 1 or 0; reading treats any non-zero value as banned.
        contentValues.put("banned", banInfoDatabaseObject.isBanned() ? 1 : 0);
        // Dates are stored as epoch milliseconds and rebuilt with new Date(long), so a time of
        // 1000 ms reads back as 1000 ms.
        contentValues.put("created_on", banInfoDatabaseObject.getCreatedOn().getTime());
        contentValues.put("modified_on", banInfoDatabaseObject.getModifiedOn().getTime());
        contentValues.put("user_id", banInfoDatabaseObject.getUserId());

        return contentValues;
    }

    @Override
    protected BanInfoDatabaseObject get(final Cursor cursor) {
        // Columns are read by position starting at 0, so the cursor's projection must list _id,
        // version, banned, created_on, modified_on and user_id in this order.
        int partCounter = -1;

        final Long id = cursor.getLong(++partCounter);
        final Long version = cursor.getLong(++partCounter);
        final Boolean banned = (cursor.getInt(++partCounter) == 0) ? Boolean.FALSE : Boolean.TRUE;
        final Date createdOn = new Date(cursor.getLong(++partCounter));
        final Date modifiedOn = new Date(cursor.getLong(++partCounter));
        final Long userId = cursor.getLong(++partCounter);

        return new BanInfoDatabaseObject(id, version, banned, createdOn, modifiedOn, userId);
    }

    /**
     * Delegates to getByUserId with the user's own id.
     */
    public BanInfoDatabaseObject get(final UserDatabaseObject userDatabaseObject) {
        final Long userId = userDatabaseObject.getId();
        return getByUserId(userId);
    }

    /**
     * Returns the first row whose user_id matches, or null when the user has none; if several rows
     * match, the others are ignored.
     */
    public BanInfoDatabaseObject getByUserId(final long userId) {
        final List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(String.valueOf(userId));
        final List<BanInfoDatabaseObject> banInfoDatabaseObjects = get("user_id = ?", selectionArgs);
        final BanInfoDatabaseObject banInfoDatabaseObject;
        if (banInfoDatabaseObjects.isEmpty()) {
            banInfoDatabaseObject = null;
        } else {
            banInfoDatabaseObject = banInfoDatabaseObjects.get(0);
        }
        return banInfoDatabaseObject;
    }

    @Override
    protected Contract getContract() {
        return FranklySdkContentProvider.BAN_INFO_CONTRACT;
    }

}
