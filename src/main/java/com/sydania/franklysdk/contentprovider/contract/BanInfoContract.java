/*
 * Describes the ban_info table for the provider: column name constants, the column list handed to
 * the Contract base, and the DDL that the provider's helper runs. _ID and VERSION come from
 * Contract.Columns and lead both the list and the CREATE statement.
 */
package com.sydania.franklysdk.contentprovider.contract;

import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.ArrayList;
import java.util.List;

public class BanInfoContract extends Contract
{
    public class Columns extends Contract.Columns
    {
        public static final String TABLE_NAME = "ban_info";

        /**
         * Stored as a plain INTEGER; the 0 or 1 range is not checked by the table.
         */
        public static final String BANNED =                     "banned";                     // INTEGER 0 or 1            NOT NULL
        public static final String CREATED_ON =                 "created_on";                 // INTEGER                   NOT NULL
        public static final String MODIFIED_ON =                "modified_on";                // INTEGER                   NOT NULL
        public static final String USER_ID =                    "user_id";                    // INTEGER                   NOT NULL

        private Columns() {}
    }

    /**
     * Kept in the same order as CREATE_SQL_STRING; a new column has to be added in both places.
     */
    private static final List<String> COLUMN_NAMES = new ArrayList<>();
    static {
        COLUMN_NAMES.add(Columns._ID);
        COLUMN_NAMES.add(Columns.VERSION);
        COLUMN_NAMES.add(Columns.BANNED);
        COLUMN_NAMES.add(Columns.CREATED_ON);
        COLUMN_NAMES.add(Columns.MODIFIED_ON);
        COLUMN_NAMES.add(Columns.USER_ID);
    }


    public BanInfoContract() {
        super(COLUMN_NAMES);
    }

    @Override
    public String getTableName() {
        return Columns.TABLE_NAME;
    }

    /**
     * Every column besides _ID is NOT NULL, so an insert must supply all five, VERSION through
     * USER_ID, while AUTOINCREMENT fills _ID.
     */
    public static final String CREATE_SQL_STRING =
            "CREATE TABLE " + Columns.TABLE_NAME + " (" +
            Columns._ID +                   " INTEGER PRIMARY KEY AUTOINCREMENT," +

            Columns.VERSION +               " INTEGER NOT NULL," +
            Columns.BANNED +                " INTEGER NOT NULL," +
            Columns.CREATED_ON +            " INTEGER NOT NULL," +
            Columns.MODIFIED_ON +           " INTEGER NOT NULL," +
            Columns.USER_ID +               " INTEGER NOT NULL)";
}
