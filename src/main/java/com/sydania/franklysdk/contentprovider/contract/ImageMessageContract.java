/*
 * Describes the image_message table, which stores an image URL for a message and names its room
 * and room message. It supplies the column constants, the ordered list for the Contract base, and
 * the DDL with two foreign keys into message.
 */
package com.sydania.franklysdk.contentprovider.contract;

import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.ArrayList;
import java.util.List;

public class ImageMessageContract extends Contract
{
    public class Columns extends Contract.Columns
    {
        public static final String TABLE_NAME = "image_message";

        public static final String ROOM_ID =            "room_id";                  // INTEGER NOT NULL, FOREIGN KEY (message.room_id)
        /**
         * Unlike ROOM_ID, this may be NULL.
         */
        public static final String ROOM_MESSAGE_ID =    "room_message_id";          // INTEGER,          FOREIGN KEY (message.room_message_id)
        public static final String IMAGE_URL_STRING =   "image_url_string";         // TEXT              NOT NULL

        private Columns() {}
    }

    /**
     * Same order as the columns in CREATE_SQL_STRING.
     */
    private static final List<String> COLUMN_NAMES = new ArrayList<>();
    static {
        COLUMN_NAMES.add(Columns._ID);
        COLUMN_NAMES.add(Columns.VERSION);
        COLUMN_NAMES.add(Columns.ROOM_ID);
        COLUMN_NAMES.add(Columns.ROOM_MESSAGE_ID);
        COLUMN_NAMES.add(Columns.IMAGE_URL_STRING);
    }


    public ImageMessageContract() {
        super(COLUMN_NAMES);
    }

    @Override
    public String getTableName() {
        return Columns.TABLE_NAME;
    }



    /**
     * The two table constraints tie room_id and room_message_id to the same-named columns of
     * message; SQLite enforces foreign keys only on connections where they have been switched on.
     */
    public static final String CREATE_SQL_STRING =
            "CREATE TABLE " + Columns.TABLE_NAME + " (" +
            Columns._ID +                   " INTEGER PRIMARY KEY AUTOINCREMENT, " +

            Columns.VERSION +               " INTEGER NOT NULL, " +
            Columns.ROOM_ID +               " INTEGER NOT NULL, " +
            Columns.ROOM_MESSAGE_ID +       " INTEGER, " +
            Columns.IMAGE_URL_STRING +      " TEXT NOT NULL, " +

            "FOREIGN KEY(" + Columns.ROOM_ID +          ") REFERENCES " + MessageContract.Columns.TABLE_NAME + "(" + MessageContract.Columns.ROOM_ID + "), " +
            "FOREIGN KEY(" + Columns.ROOM_MESSAGE_ID +  ") REFERENCES " + MessageContract.Columns.TABLE_NAME + "(" + MessageContract.Columns.ROOM_MESSAGE_ID + "))";
}
