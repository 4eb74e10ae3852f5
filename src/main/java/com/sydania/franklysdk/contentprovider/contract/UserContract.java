/*
 * Describes the user table: display name, optional avatar URL and timestamps, with the column
 * constants, the ordered list for the Contract base, and the DDL. No other table here declares a
 * foreign key to it.
 */
package com.sydania.franklysdk.contentprovider.contract;

import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.ArrayList;
import java.util.List;

public class UserContract extends Contract
{
    public class Columns extends Contract.Columns
    {
        public static final String TABLE_NAME = "user";

        /**
         * The only nullable column besides the inherited ones; a user without an avatar stores
         * NULL.
         */
        public static final String AVATAR_IMAGE_URL_STRING =        "avatar_image_url_string";        // TEXT
        public static final String CREATED_ON =                     "created_on";                     // INTEGER NOT NULL
        public static final String DISPLAY_NAME =                   "display_name";                   // TEXT NOT NULL
        public static final String MODIFIED_ON =                    "modified_on";                    // INTEGER NOT NULL

        private Columns() {}
    }

    /**
     * Same order as CREATE_SQL_STRING; _ID and VERSION come from Contract.Columns.
     */
    private static final List<String> COLUMN_NAMES = new ArrayList<>();
    static {
        COLUMN_NAMES.add(Columns._ID);
        COLUMN_NAMES.add(Columns.VERSION);
        COLUMN_NAMES.add(Columns.AVATAR_IMAGE_URL_STRING);
        COLUMN_NAMES.add(Columns.CREATED_ON);
        COLUMN_NAMES.add(Columns.DISPLAY_NAME);
        COLUMN_NAMES.add(Columns.MODIFIED_ON);
    }


    public UserContract() {
        super(COLUMN_NAMES);
    }

    @Override
    public String getTableName() {
        return Columns.TABLE_NAME;
    }


    /**
     * Every column except AVATAR_IMAGE_URL_STRING and _ID must be supplied on insert.
     */
    public static final String CREATE_SQL_STRING =
            "CREATE TABLE " + Columns.TABLE_NAME + " (" +
            Columns._ID +                   " INTEGER PRIMARY KEY AUTOINCREMENT," +

            Columns.VERSION +               " INTEGER NOT NULL," +
            Columns.AVATAR_IMAGE_URL_STRING +" TEXT," +
            Columns.CREATED_ON +            " INTEGER NOT NULL," +
            Columns.DISPLAY_NAME +          " TEXT NOT NULL," +
            Columns.MODIFIED_ON +           " INTEGER NOT NULL)";
}
