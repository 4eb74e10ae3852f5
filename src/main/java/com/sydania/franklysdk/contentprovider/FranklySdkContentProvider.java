/*
 * Serves the SDK's local SQLite database through SimpleContentProvider. The base class receives
 * the eight Contract instances, and it receives its database access through getDatabaseHelper. The
 * platform builds the provider with the no-argument constructor, then calls onCreate, which
 * creates the helper. So getDatabaseHelper returns null before onCreate has run. The helper's
 * onCreate executes each contract's CREATE_SQL_STRING when the database file is first made.
 */
package com.sydania.franklysdk.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sydania.franklysdk.contentprovider.contract.BanInfoContract;
import com.sydania.franklysdk.contentprovider.contract.ImageMessageContract;
import com.sydania.franklysdk.contentprovider.contract.MessageContract;
import com.sydania.franklysdk.contentprovider.contract.RoomContract;
import com.sydania.franklysdk.contentprovider.contract.StickerMessageContract;
import com.sydania.franklysdk.contentprovider.contract.SubscriptionContract;
import com.sydania.franklysdk.contentprovider.contract.TextMessageContract;
import com.sydania.franklysdk.contentprovider.contract.UserContract;
import com.dortatra.databaselibrary.contentprovider.SimpleContentProvider;
import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.Arrays;

public class FranklySdkContentProvider extends SimpleContentProvider
{
    // Database info.
    private static final String DATABASE_NAME = "franklysdk.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the platform call DatabaseHelper.onUpgrade on
     * databases created with a lower number.
     */
    private static final int DATABASE_VERSION = 1;


    // Contracts.
    public static final BanInfoContract BAN_INFO_CONTRACT = new BanInfoContract();
    /**
     * Static and public so other code can name tables and columns through the same instances
     * handed to the base class.
     */
    public static final ImageMessageContract IMAGE_MESSAGE_CONTRACT = new ImageMessageContract();
    public static final MessageContract MESSAGE_CONTRACT = new MessageContract();
    public static final RoomContract ROOM_CONTRACT = new RoomContract();
    public static final StickerMessageContract STICKER_MESSAGE_CONTRACT = new StickerMessageContract();
    public static final SubscriptionContract SUBSCRIPTION_CONTRACT = new SubscriptionContract();
    public static final TextMessageContract TEXT_MESSAGE_CONTRACT = new TextMessageContract();
    public static final UserContract USER_CONTRACT = new UserContract();

    // Database helper;
    private DatabaseHelper databaseHelper = null;





    /**
     * The platform creates providers before attaching a Context, so only the static contracts are
     * usable here; the Context-dependent helper waits for onCreate.
     */
    public FranklySdkContentProvider()
    {
        super(Arrays.asList((Contract)
                BAN_INFO_CONTRACT,
                IMAGE_MESSAGE_CONTRACT,
                MESSAGE_CONTRACT,
                ROOM_CONTRACT,
                STICKER_MESSAGE_CONTRACT,
                SUBSCRIPTION_CONTRACT,
                TEXT_MESSAGE_CONTRACT,
                USER_CONTRACT
        ));

    }










    /**
     * Database Helper Class.
     */
    public class DatabaseHelper extends SQLiteOpenHelper
    {

        public DatabaseHelper(Context context, String databaseName, int databaseVersion)
        {
            // A null cursor factory makes SQLite use its default cursors.
            super(context, databaseName, null, databaseVersion);
        }

        /**
         * SQLiteOpenHelper calls this only when the database file does not exist yet, so changes
         * to any CREATE_SQL_STRING reach existing installs only through DATABASE_VERSION and
         * onUpgrade. SQLite accepts a foreign key naming a table created later, so image_message
         * may precede message.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase)
        {
            sqLiteDatabase.execSQL(BanInfoContract.CREATE_SQL_STRING);
            sqLiteDatabase.execSQL(ImageMessageContract.CREATE_SQL_STRING);
            sqLiteDatabase.execSQL(MessageContract.CREATE_SQL_STRING);
            sqLiteDatabase.execSQL(RoomContract.CREATE_SQL_STRING);
            sqLiteDatabase.execSQL(StickerMessageContract.CREATE_SQL_STRING);
            sqLiteDatabase.execSQL(SubscriptionContract.CREATE_SQL_STRING);
            sqLiteDatabase.execSQL(TextMessageContract.CREATE_SQL_STRING);
            sqLiteDatabase.execSQL(UserContract.CREATE_SQL_STRING);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int from, int to)
        {
        }
    }











    @Override
    protected String getAuthority()
    {
        // Prefixed with the host package so each app embedding the SDK gets a distinct authority,
        // e.g. com.example.app gives com.example.app.contentprovider.FranklySdkContentProvider.
        return getContext().getPackageName() + ".contentprovider.FranklySdkContentProvider";
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper()
    {
        // Null until onCreate has built the helper.
        return databaseHelper;
    }

    @Override
    protected String getDatabaseName()
    {
        return DATABASE_NAME;
    }

    @Override
    protected int getDatabaseVersion()
    {
        return DATABASE_VERSION;
    }

    @Override
    public boolean onCreate()
    {
        Context context = getContext();
        // Only builds the helper; SQLiteOpenHelper opens or creates the file on the first database
        // request, which keeps this call cheap on the main thread.
        databaseHelper = new DatabaseHelper(context, DATABASE_NAME, DATABASE_VERSION);
        return true;
    }



}
