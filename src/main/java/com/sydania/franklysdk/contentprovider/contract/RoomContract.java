/*
 * Describes the room table: its column constants, the ordered column list handed to the Contract
 * base, and the DDL run by the provider's helper. Unlike the message tables it declares no foreign
 * keys, and the message tables' room_id columns reference message rather than this table. TITLE
 * and STATUS_STRING are the only text columns that must be present.
 */
package com.sydania.franklysdk.contentprovider.contract;

import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.ArrayList;
import java.util.List;

public class RoomContract extends Contract
{
    public class Columns extends Contract.Columns
    {
        public static final String TABLE_NAME = "room";

        public static final String TITLE =                          "title";                // TEXT NOT NULL
        public static final String DESCRIPTION =                    "description";          // TEXT
        public static final String AVATAR_IMAGE_PATH =              "avatar_image_path";    // TEXT
        public static final String FEATURED_IMAGE_PATH =            "featured_image_path";  // TEXT
        public static final String STATUS_STRING =                  "status_string";        // TEXT NOT NULL
        /**
         * Held as INTEGER; nothing in the table limits it to 0 or 1.
         */
        public static final String FEATURED =                       "featured";             // INTEGER NOT NULL 0 or 1
        /**
         * Nullable, so ordering rooms by it puts rows without a position together; SQLite sorts
         * NULL first in ascending order.
         */
        public static final String LIST_POSITION =                  "list_position";        // INTEGER
        public static final String MODIFIED_ON =                    "modified_on";          // INTEGER

        private Columns() {}
    }

    /**
     * Same order as CREATE_SQL_STRING; _ID and VERSION come from Contract.Columns.
     */
    private static final List<String> COLUMN_NAMES = new ArrayList<>();
    static {
        COLUMN_NAMES.add(Columns._ID);
        COLUMN_NAMES.add(Columns.VERSION);
        COLUMN_NAMES.add(Columns.TITLE);
        COLUMN_NAMES.add(Columns.DESCRIPTION);
        COLUMN_NAMES.add(Columns.AVATAR_IMAGE_PATH);
        COLUMN_NAMES.add(Columns.FEATURED_IMAGE_PATH);
        COLUMN_NAMES.add(Columns.STATUS_STRING);
        COLUMN_NAMES.add(Columns.FEATURED);
        COLUMN_NAMES.add(Columns.LIST_POSITION);
        COLUMN_NAMES.add(Columns.MODIFIED_ON);
    }


    /**
     * Hands the column list to the Contract base.
     */
    public RoomContract() {
        super(COLUMN_NAMES);
    }

    @Override
    public String getTableName() {
        return Columns.TABLE_NAME;
    }


    /**
     * DESCRIPTION, both image paths, LIST_POSITION and MODIFIED_ON are nullable. FEATURED holds 0
     * or 1.
     */
    public static final String CREATE_SQL_STRING =
            "CREATE TABLE " + Columns.TABLE_NAME + " (" +
            Columns._ID +                   " INTEGER PRIMARY KEY AUTOINCREMENT," +

            Columns.VERSION +               " INTEGER NOT NULL," +
            Columns.TITLE +                 " TEXT NOT NULL," +
            Columns.DESCRIPTION +           " TEXT," +
            Columns.AVATAR_IMAGE_PATH +     " TEXT," +
            Columns.FEATURED_IMAGE_PATH +   " TEXT," +
            Columns.STATUS_STRING +         " TEXT NOT NULL," +
            Columns.FEATURED +              " INTEGER NOT NULL," +
            Columns.LIST_POSITION +         " INTEGER," +
            Columns.MODIFIED_ON +           " INTEGER)";
}
