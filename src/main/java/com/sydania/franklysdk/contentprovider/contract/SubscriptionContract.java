/*
 * Describes the subscription table, one flag per room id, with column constants, the ordered list
 * for the Contract base, and the DDL. It declares no foreign key to room.
 */
package com.sydania.franklysdk.contentprovider.contract;

import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionContract extends Contract
{
    public class Columns extends Contract.Columns
    {
        public static final String TABLE_NAME = "subscription";

        public static final String ROOM_ID =            "room_id";          // INTEGER NOT NULL
        /**
         * The DDL declares this NOT NULL, so every insert must give a value; 0 or 1 is not
         * enforced.
         */
        public static final String SUBSCRIBED =         "subscribed";       // INTEGER 0 or 1

        private Columns() {}
    }

    /**
     * Same order as CREATE_SQL_STRING; _ID and VERSION come from Contract.Columns.
     */
    private static final List<String> COLUMN_NAMES = new ArrayList<>();
    static {
        COLUMN_NAMES.add(Columns._ID);
        COLUMN_NAMES.add(Columns.VERSION);
        COLUMN_NAMES.add(Columns.ROOM_ID);
        COLUMN_NAMES.add(Columns.SUBSCRIBED);
    }


    public SubscriptionContract() {
        super(COLUMN_NAMES);
    }

    @Override
    public String getTableName() {
        return Columns.TABLE_NAME;
    }



    /**
     * Every column besides _ID is NOT NULL.
     */
    public static final String CREATE_SQL_STRING =
            "CREATE TABLE " + Columns.TABLE_NAME + " (" +
            Columns._ID +                   " INTEGER PRIMARY KEY AUTOINCREMENT," +

            Columns.VERSION +               " INTEGER NOT NULL," +
            Columns.ROOM_ID +               " INTEGER NOT NULL," +
            Columns.SUBSCRIBED +            " INTEGER NOT NULL)";
}
