/*
 * Maps content URIs onto SQLite calls for a fixed list of table contracts. Each URI is matched to
 * a code whose half picks the contract and whose parity means table or single row. query, update
 * and delete then fold a row id into the selection through whereOf, and insert returns the new
 * row's URI. Subclasses supply the authority and the open helper whose database every call uses.
 */
package com.dortatra.databaselibrary.contentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dortatra.databaselibrary.contentprovider.contract.Contract;

import java.util.ArrayList;
import java.util.List;

/**
 * A content provider serving one SQLite table per contract:
 * content://&lt;authority&gt;/&lt;table&gt; for the whole table and
 * content://&lt;authority&gt;/&lt;table&gt;/&lt;_id&gt; for one row. A query may carry a row limit as
 * the URI parameter {@link #LIMIT_PARAMETER}. A batch runs in one transaction.
 */
public abstract class SimpleContentProvider extends ContentProvider {

    /**
     * Passed to SQLite as the LIMIT text exactly as given. When the parameter is absent there is
     * no limit; ?limit=20 returns at most 20 rows.
     */
    public static final String LIMIT_PARAMETER = "limit";

    /**
     * A contract's position here fixes its matcher codes: contract i owns codes 2i and 2i+1, so
     * the order must not change once the matcher is built.
     */
    private final List<Contract> contracts;
    private UriMatcher uriMatcher = null;

    protected SimpleContentProvider(List<Contract> contracts) {
        this.contracts = contracts;
    }

    protected abstract String getAuthority();

    /**
     * Asked for on every call; query reads through its readable database and the writes go through
     * its writable one.
     */
    protected abstract SQLiteOpenHelper getDatabaseHelper();

    protected abstract String getDatabaseName();

    protected abstract int getDatabaseVersion();

    /**
     * Built on first use: the authority needs the context, which the constructor does not have.
     * Code 2i is table i, code 2i+1 one row of it.
     */
    private synchronized UriMatcher getUriMatcher() {
        if (uriMatcher == null) {
            // Kept only once whole, so a build that fails (no context yet) is tried again.
            UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            String authority = getAuthority();
            for (int i = 0; i < contracts.size(); i++) {
                String tableName = contracts.get(i).getTableName();
                matcher.addURI(authority, tableName, 2 * i);
                // # matches only a numeric segment, so whereOf can pass the last path segment as
                // the id argument.
                matcher.addURI(authority, tableName + "/#", 2 * i + 1);
            }
            uriMatcher = matcher;
        }
        return uriMatcher;
    }

    /**
     * Every public method goes through here, so an unknown URI fails with IllegalArgumentException
     * before any database is opened.
     */
    private int match(Uri uri) {
        int code = getUriMatcher().match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return code;
    }

    private Contract getContract(Uri uri) {
        // With two contracts, code 3 (a row of the second table) gives index 1.
        return contracts.get(match(uri) / 2);
    }

    /**
     * Adds "_id = ?" to the selection when the URI names one row.
     */
    private static String whereOf(Uri uri, int code, String selection, String[] selectionArgs, List<String> args) {
        // The caller's arguments go first because their placeholders come before the added id
        // placeholder in the built selection.
        if (selectionArgs != null) {
            for (String selectionArg : selectionArgs) {
                args.add(selectionArg);
            }
        }
        if (code % 2 == 0) {
            return selection;
        }
        args.add(uri.getLastPathSegment());
        String idSelection = BaseColumns._ID + " = ?";
        // The parentheses keep an OR in the caller's selection from binding to the id term: "a = ?
        // OR b = ?" on .../notes/7 gives "(a = ? OR b = ?) AND _id = ?", with "7" as the last
        // argument.
        return selection == null || selection.isEmpty() ? idSelection : "(" + selection + ") AND " + idSelection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Contract contract = contracts.get(code / 2);
        List<String> args = new ArrayList<>();
        String where = whereOf(uri, code, selection, selectionArgs, args);
        // A null projection would return every column, so the contract's column list is used in
        // its place.
        if (projection == null) {
            projection = contract.getProjection();
        }
        SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
        return database.query(contract.getTableName(), projection, where, args.toArray(new String[args.size()]),
                null, null, sortOrder, uri.getQueryParameter(LIMIT_PARAMETER));
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        // Parity picks the list or single type. With authority "auth" and table "notes", a row URI
        // gives vnd.android.cursor.item/auth.notes.
        String kind = code % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/";
        return kind + getAuthority() + "." + contracts.get(code / 2).getTableName();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Contract contract = getContract(uri);
        SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
        // insertOrThrow raises SQLException on failure instead of returning -1, so the returned
        // URI always holds a real row id. A row URI is accepted here too, but only its table is
        // used.
        long rowId = database.insertOrThrow(contract.getTableName(), null, values);
        Uri tableUri = new Uri.Builder().scheme("content").authority(getAuthority())
                .appendPath(contract.getTableName()).build();
        return ContentUris.withAppendedId(tableUri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        List<String> args = new ArrayList<>();
        String where = whereOf(uri, code, selection, selectionArgs, args);
        SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
        return database.delete(contracts.get(code / 2).getTableName(), where, args.toArray(new String[args.size()]));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        List<String> args = new ArrayList<>();
        String where = whereOf(uri, code, selection, selectionArgs, args);
        SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
        return database.update(contracts.get(code / 2).getTableName(), values, where,
                args.toArray(new String[args.size()]));
    }

    /**
     * All operations succeed together or none is kept.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
        // The batch's operations call this provider's insert, update and delete on the same
        // thread. They get the helper's cached database, so their writes join this transaction.
        database.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            database.setTransactionSuccessful();
            return results;
        } catch (RuntimeException e) {
            // Only runtime failures are wrapped; an OperationApplicationException from the batch
            // passes through unchanged. In both cases setTransactionSuccessful was not reached, so
            // endTransaction rolls everything back.
            throw new OperationApplicationException(e.toString(), e);
        } finally {
            database.endTransaction();
        }
    }
}
