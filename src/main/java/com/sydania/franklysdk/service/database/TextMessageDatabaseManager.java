/*
 * Stores and finds text message rows through the generic DatabaseManager base, turning each
 * TextMessageDatabaseObject into columns and back in a fixed order: _id, version, room_id,
 * room_message_id, body. Each lookup and delete builds an SQL selection with "?" placeholders and
 * a separate list of string arguments, then hands both to the base class. A message is identified
 * by its room id plus its room message id (see getId), not by _id. A null room message id is
 * matched with IS NULL, which takes no argument, so the argument list grows only for non-null ids.
 * getInstance creates one shared instance on first use.
 */
package com.sydania.franklysdk.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.database.DatabaseUtilsCompat;

import com.sydania.franklysdk.contentprovider.FranklySdkContentProvider;
import com.sydania.franklysdk.service.database.model.RoomDatabaseObject;
import com.sydania.franklysdk.service.database.model.TextMessageDatabaseObject;
import com.sydania.franklysdk.service.database.model.id.MessageIdWrapper;
import com.dortatra.databaselibrary.contentprovider.StorageModificationException;
import com.dortatra.databaselibrary.contentprovider.contract.Contract;
import com.dortatra.databaselibrary.model.id.IdWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextMessageDatabaseManager extends DatabaseManager<TextMessageDatabaseObject> {
    /**
     * Shared instance, created on the first getInstance call and never replaced afterwards.
     */
    private static TextMessageDatabaseManager TEXT_MESSAGE_DATABASE_MANAGER = null;

    /**
     * Synchronized so two threads that both find the field null cannot each build an instance; the
     * context passed on later calls is not used.
     */
    public synchronized static TextMessageDatabaseManager getInstance(Context context) {
        if (TEXT_MESSAGE_DATABASE_MANAGER == null) {
            TEXT_MESSAGE_DATABASE_MANAGER = new TextMessageDatabaseManager(context);
        }

        return TEXT_MESSAGE_DATABASE_MANAGER;
    }

    private TextMessageDatabaseManager(Context context) {
        super(context);
    }

    /**
     * Deletes every row of the room whatever its room_message_id, including rows where it is NULL,
     * and returns what the base delete returns.
     */
    public int delete(RoomDatabaseObject roomDatabaseObject) {
        long roomId = roomDatabaseObject.getId();

        String selection = "room_id = ?";

        List<String> selectionArgs = Collections.singletonList(String.valueOf(roomId));

        return delete(selection, selectionArgs);
    }

    /**
     * Matches on room_id and room_message_id, not on _id. The room id is unboxed into long, so a
     * null roomId throws NullPointerException; a null roomMessageId matches IS NULL.
     */
    @Override
    public int delete(TextMessageDatabaseObject textMessageDatabaseObject) {
        Long roomMessageId = textMessageDatabaseObject.getRoomMessageId();

        StringBuilder selection = new StringBuilder();
        selection.append("room_id");
        selection.append(" = ? AND ");
        selection.append("room_message_id");
        // The number of "?" marks must equal the size of selectionArgs. With roomId 5 and
        // roomMessageId null this gives "room_id = ? AND room_message_id IS NULL" with args ["5"];
        // with roomMessageId 9 it gives "room_id = ? AND room_message_id = ?" with args ["5",
        // "9"].
        selection.append(roomMessageId == null ? " IS NULL" : " = ?");

        List<String> selectionArgs = new ArrayList<>();

        long roomId = textMessageDatabaseObject.getRoomId();

        selectionArgs.add(String.valueOf(roomId));

        if (roomMessageId != null) {
            selectionArgs.add(String.valueOf(roomMessageId));
        }

        return delete(selection.toString(), selectionArgs);
    }

    @Override
    protected ContentValues generateContentValues(TextMessageDatabaseObject textMessageDatabaseObject) {
        ContentValues contentValues = new ContentValues();

        // The column order here matches the positions read in get(Cursor). A null room message id
        // is stored as SQL NULL.
        contentValues.put("_id", textMessageDatabaseObject.getId());
        contentValues.put("version", textMessageDatabaseObject.getVersion());
        contentValues.put("room_id", textMessageDatabaseObject.getRoomId());
        contentValues.put("room_message_id", textMessageDatabaseObject.getRoomMessageId());
        contentValues.put("body", textMessageDatabaseObject.getBody());

        return contentValues;
    }

    @Override
    protected TextMessageDatabaseObject get(Cursor cursor) {
        // Reads columns by position rather than by name, starting at -1 so the first ++i gives
        // index 0. This assumes the cursor returns columns in the same order that
        // generateContentValues writes them.
        int i = -1;

        long id = cursor.getLong(++i);
        long version = cursor.getLong(++i);
        long roomId = cursor.getLong(++i);
        // A NULL column reads as a null roomMessageId, not as 0.
        Long roomMessageId = cursor.isNull(++i) ? null : cursor.getLong(i);
        // Here i is 4, the fifth column.
        String body = cursor.getString(++i);

        return new TextMessageDatabaseObject(id, version, roomId, roomMessageId, body);
    }

    /**
     * Returns the first matching row, or null if there is none. concatenateWhere joins the parts
     * as "(room_id = ?) AND (room_message_id = ?)".
     */
    public TextMessageDatabaseObject get(long roomId, Long roomMessageId) {
        String selection = "room_id = ?";

        List<String> selectionArgs = new ArrayList<>();

        selectionArgs.add(String.valueOf(roomId));

        if (roomMessageId == null) {
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "room_message_id IS NULL");
        } else {
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "room_message_id = ?");

            selectionArgs.add(String.valueOf(roomMessageId));
        }

        List<TextMessageDatabaseObject> textMessageDatabaseObjects = get(selection, selectionArgs);

        TextMessageDatabaseObject textMessageDatabaseObject;

        if (textMessageDatabaseObjects.isEmpty()) {
            textMessageDatabaseObject = null;
        } else {
            // If more than one row matches, only the first in the base get's order is returned.
            textMessageDatabaseObject = textMessageDatabaseObjects.get(0);
        }

        return textMessageDatabaseObject;
    }

    /**
     * An empty list does not select nothing; it selects the room's rows whose room_message_id is
     * NULL. A null element throws NullPointerException at longValue().
     */
    public List<TextMessageDatabaseObject> get(long roomId, List<Long> roomMessageIds) {
        String selection = "room_id = ?";

        List<String> selectionArgs = new ArrayList<>();

        selectionArgs.add(String.valueOf(roomId));

        if (roomMessageIds.isEmpty()) {
            selection = DatabaseUtilsCompat.concatenateWhere(selection, "room_message_id IS NULL");
        } else {
            String roomMessageIdSelection;

            roomMessageIdSelection = "room_message_id IN (?)";

            // The ids are numeric, so they are written into the IN list directly
            StringBuilder roomMessageIdsString = new StringBuilder();
            roomMessageIdsString.append("(");

            for (Long roomMessageId : roomMessageIds) {
                roomMessageIdsString.append(roomMessageId.longValue());
                roomMessageIdsString.append(',');
            }

            // Removes the trailing comma. The list is non-empty in this branch, so at least one
            // comma is always present.
            roomMessageIdsString.deleteCharAt(roomMessageIdsString.length() - 1);
            roomMessageIdsString.append(")");

            // Textual replacement, not a bound argument. With ids [7, 12] the result is
            // "room_message_id IN (7,12)", and the full selection is "(room_id = ?) AND
            // (room_message_id IN (7,12))" with args ["3"] for room 3.
            roomMessageIdSelection = roomMessageIdSelection.replace("(?)", roomMessageIdsString);

            selection = DatabaseUtilsCompat.concatenateWhere(selection, roomMessageIdSelection);
        }

        return get(selection, selectionArgs);
    }

    @Override
    protected Contract getContract() {
        return FranklySdkContentProvider.TEXT_MESSAGE_CONTRACT;
    }

    @Override
    protected IdWrapper getId(TextMessageDatabaseObject textMessageDatabaseObject) {
        // Identity comes from room id plus room message id, the same pair that delete matches on.
        Long roomId = textMessageDatabaseObject.getRoomId();
        Long roomMessageId = textMessageDatabaseObject.getRoomMessageId();

        return new MessageIdWrapper(roomId, roomMessageId);
    }

    /**
     * Limits the base replace to this room's rows that have a room_message_id. Rows with a NULL
     * room_message_id are outside the selection, and the room's getId() supplies room_id. Storage
     * failures come back as StorageModificationException.
     */
    public void replace(List<TextMessageDatabaseObject> replacementObjects, RoomDatabaseObject roomDatabaseObject) throws StorageModificationException {
        long roomId = roomDatabaseObject.getId();

        StringBuilder selection = new StringBuilder();
        selection.append("room_id");
        selection.append(" = ?");
        selection.append(" AND ");
        selection.append("room_message_id");
        selection.append(" IS NOT NULL");

        List<String> selectionArgs = new ArrayList<>();

        selectionArgs.add(String.valueOf(roomId));

        replace(replacementObjects, selection.toString(), selectionArgs);
    }
}
