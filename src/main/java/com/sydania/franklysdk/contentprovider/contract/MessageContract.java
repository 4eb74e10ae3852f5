/*
 * Describes the message table, the shared record that image_message, sticker_message and
 * text_message point to through room_id and room_message_id. It supplies column constants, the
 * ordered list for the Contract base, and the DDL. TYPE and STATUS_STRING are free text with no
 * constraint beyond NOT NULL.
 */
package com.sydania.franklysdk.contentprovider.contract;

import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.ArrayList;
import java.util.List;

public class MessageContract extends Contract
{
    public class Columns extends Contract.Columns
    {
        public static final String TABLE_NAME = "message";

        public static final String ROOM_ID =                "room_id";                          // INTEGER NOT NULL
        /**
         * Nullable, and a target of the child tables' foreign keys, so renaming it means changing
         * those tables' DDL too.
         */
        public static final String ROOM_MESSAGE_ID =        "room_message_id";                  // INTEGER
        public static final String SENDER_ID =              "sender_id";                        // INTEGER NOT NULL
        /**
         * Held as INTEGER; the 0 or 1 range is not checked by the table.
         */
        public static final String STICKY =                 "sticky";                           // INTEGER NOT NULL 0 or 1
        public static final String STATUS_STRING =          "status_string";                    // TEXT NOT NULL
        public static final String SENT_ON =                "sent_on";                          // INTEGER NOT NULL
        /**
         * Nullable here, unlike the modified_on column of ban_info and user.
         */
        public static final String MODIFIED_ON =            "modified_on";                      // INTEGER
        public static final String TYPE =                   "type";                             // TEXT NOT NULL

        private Columns() {}
    }

    /**
     * Ten names in the same order as CREATE_SQL_STRING; _ID and VERSION come from
     * Contract.Columns.
     */
    private static final List<String> COLUMN_NAMES = new ArrayList<>();
    static {
        COLUMN_NAMES.add(Columns._ID);
        COLUMN_NAMES.add(Columns.VERSION);
        COLUMN_NAMES.add(Columns.ROOM_ID);
        COLUMN_NAMES.add(Columns.ROOM_MESSAGE_ID);
        COLUMN_NAMES.add(Columns.SENDER_ID);
        COLUMN_NAMES.add(Columns.STICKY);
        COLUMN_NAMES.add(Columns.STATUS_STRING);
        COLUMN_NAMES.add(Columns.SENT_ON);
        COLUMN_NAMES.add(Columns.MODIFIED_ON);
        COLUMN_NAMES.add(Columns.TYPE);
    }


    public MessageContract() {
        super(COLUMN_NAMES);
    }

    @Override
    public String getTableName() {
        return Columns.TABLE_NAME;
    }


    /**
     * ROOM_MESSAGE_ID and MODIFIED_ON are the only nullable columns, so an insert must supply the
     * other seven besides _ID, which AUTOINCREMENT fills.
     */
    public static final String CREATE_SQL_STRING =
            "CREATE TABLE " + Columns.TABLE_NAME + " (" +
            Columns._ID +                   " INTEGER PRIMARY KEY AUTOINCREMENT," +

            Columns.VERSION +               " INTEGER NOT NULL," +
            Columns.ROOM_ID +               " INTEGER NOT NULL," +
            Columns.ROOM_MESSAGE_ID +       " INTEGER," +
            Columns.SENDER_ID +             " INTEGER NOT NULL," +
            Columns.STICKY +                " INTEGER NOT NULL," +
            Columns.STATUS_STRING +         " TEXT NOT NULL," +
            Columns.SENT_ON +               " INTEGER NOT NULL," +
            Columns.MODIFIED_ON +           " INTEGER," +
            Columns.TYPE +                  " TEXT NOT NULL)";
}
