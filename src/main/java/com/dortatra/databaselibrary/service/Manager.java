package com.dortatra.databaselibrary.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Pair;

import com.dortatra.databaselibrary.contentprovider.SimpleContentProvider;
import com.dortatra.databaselibrary.contentprovider.StorageModificationException;
import com.dortatra.databaselibrary.contentprovider.contract.Contract;
import com.dortatra.databaselibrary.contentprovider.contract.Contract.Columns;
import com.dortatra.databaselibrary.model.DatabaseObject;
import com.dortatra.databaselibrary.model.Order;
import com.dortatra.databaselibrary.model.id.IdWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores objects of one contract's table through the content provider that serves it, at
 * content://&lt;authority&gt;/&lt;table&gt;.
 * <p/>
 * Ids and versions: an object that {@link DatabaseObject#isManagedExternally() is managed
 * externally} keeps its own _id, and a save with an older version than the stored one is refused
 * (null). Any other object gets its _id from the database; a save starting from the stored version
 * counts it up by one, a newer version is kept, and an older one is stale and throws
 * {@link IllegalArgumentException}. The stored row of an object is found by {@link #getId}.
 * Saves and replaces through one manager run one at a time (signals and loads save from different
 * threads), so a save never inserts a row that a replace has just written.
 */
public abstract class Manager<T extends DatabaseObject> {

    protected final String packageName;
    private final ContentResolver contentResolver;

    protected Manager(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        packageName = applicationContext.getPackageName();
        contentResolver = applicationContext.getContentResolver();
    }

    protected abstract String getAuthority();

    protected abstract Contract getContract();

    protected abstract ContentValues generateContentValues(T object);

    /**
     * Builds one object from the cursor's current row; the columns are in the contract's order.
     */
    protected abstract T get(Cursor cursor);

    /**
     * The identity of an object; by default its _id.
     */
    protected IdWrapper getId(T object) {
        return new RowIdWrapper(object.getId());
    }

    private Uri getTableUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(getAuthority())
                .appendPath(getContract().getTableName()).build();
    }

    private static String[] toArray(List<String> strings) {
        return strings == null ? null : strings.toArray(new String[strings.size()]);
    }

    public List<T> get() {
        return get(null, null);
    }

    public T get(long id) {
        List<T> objects = get(Columns._ID + " = ?", Collections.singletonList(String.valueOf(id)));
        return objects.isEmpty() ? null : objects.get(0);
    }

    protected List<T> get(String selection, List<String> selectionArgs) {
        return query(getTableUri(), selection, selectionArgs, null);
    }

    protected List<T> get(String selection, List<String> selectionArgs, List<Pair<String, Order>> orderBys,
                          int limit) {
        StringBuilder sortOrder = new StringBuilder();
        for (Pair<String, Order> orderBy : orderBys) {
            if (sortOrder.length() > 0) {
                sortOrder.append(", ");
            }
            sortOrder.append(orderBy.first).append(' ').append(orderBy.second.toSql());
        }
        Uri uri = getTableUri().buildUpon()
                .appendQueryParameter(SimpleContentProvider.LIMIT_PARAMETER, String.valueOf(limit)).build();
        return query(uri, selection, selectionArgs, sortOrder.length() == 0 ? null : sortOrder.toString());
    }

    private List<T> query(Uri uri, String selection, List<String> selectionArgs, String sortOrder) {
        List<T> objects = new ArrayList<>();
        Cursor cursor = contentResolver.query(uri, getContract().getProjection(), selection,
                toArray(selectionArgs), sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    objects.add(get(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return objects;
    }

    protected int getCount(String selection, List<String> selectionArgs) {
        Cursor cursor = contentResolver.query(getTableUri(), new String[]{Columns._ID}, selection,
                toArray(selectionArgs), null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The stored row with the same identity as the object, or null.
     */
    private T find(T object) {
        IdWrapper idWrapper = getId(object);
        if (idWrapper instanceof RowIdWrapper) {
            Long id = object.getId();
            return id == null ? null : get(id);
        }
        for (T stored : get()) {
            if (idWrapper.equals(getId(stored))) {
                return stored;
            }
        }
        return null;
    }

    /**
     * Values for a new row: a database-managed object leaves its _id to the database, and a
     * missing version starts at the initial one.
     */
    private ContentValues generateInsertValues(T object) {
        ContentValues values = generateContentValues(object);
        if (!object.isManagedExternally()) {
            values.remove(Columns._ID);
        }
        if (values.get(Columns.VERSION) == null) {
            values.put(Columns.VERSION, DatabaseObject.INITIAL_VERSION);
        }
        return values;
    }

    /**
     * Inserts the object or updates its stored row (see the class comment for the version rules).
     *
     * @return the stored object as read back, or null when an externally managed object is older
     * than the stored one and nothing was written
     * @throws IllegalArgumentException when a database-managed object is older than the stored one
     */
    public synchronized T save(T object) {
        T stored = find(object);
        long id;
        if (stored == null) {
            Uri uri = contentResolver.insert(getTableUri(), generateInsertValues(object));
            id = ContentUris.parseId(uri);
        } else {
            id = stored.getId();
            long storedVersion = stored.getVersion();
            Long version = object.getVersion();
            ContentValues values = generateContentValues(object);
            values.put(Columns._ID, id);
            if (object.isManagedExternally()) {
                if (version == null) {
                    values.put(Columns.VERSION, storedVersion);
                } else if (version < storedVersion) {
                    return null;
                }
            } else {
                if (version != null && version < storedVersion) {
                    throw new IllegalArgumentException("Stale version " + version + " of a row of "
                            + getContract().getTableName() + " stored with version " + storedVersion + ".");
                }
                values.put(Columns.VERSION, version == null ? storedVersion + 1 : Math.max(version, storedVersion + 1));
            }
            contentResolver.update(getTableUri(), values, Columns._ID + " = ?", new String[]{String.valueOf(id)});
        }
        return get(id);
    }

    public List<T> save(List<T> objects) {
        List<T> savedObjects = new ArrayList<>();
        for (T object : objects) {
            savedObjects.add(save(object));
        }
        return savedObjects;
    }

    public int delete(T object) {
        Long id = object.getId();
        if (id == null) {
            return 0;
        }
        return delete(Columns._ID + " = ?", Collections.singletonList(String.valueOf(id)));
    }

    public int delete() {
        return delete(null, null);
    }

    protected int delete(String selection, List<String> selectionArgs) {
        return contentResolver.delete(getTableUri(), selection, toArray(selectionArgs));
    }

    /**
     * Makes the table hold exactly these objects, in one transaction.
     */
    public void replace(List<T> replacementObjects) throws StorageModificationException {
        replace(replacementObjects, null, null);
    }

    /**
     * Makes the rows matching the selection be exactly these objects, in one transaction.
     */
    protected synchronized void replace(List<T> replacementObjects, String selection, List<String> selectionArgs)
            throws StorageModificationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri tableUri = getTableUri();
        operations.add(ContentProviderOperation.newDelete(tableUri)
                .withSelection(selection, toArray(selectionArgs)).build());
        for (T object : replacementObjects) {
            operations.add(ContentProviderOperation.newInsert(tableUri)
                    .withValues(generateInsertValues(object)).build());
        }
        try {
            contentResolver.applyBatch(getAuthority(), operations);
        } catch (RemoteException | OperationApplicationException e) {
            throw new StorageModificationException("Failed to replace the rows of "
                    + getContract().getTableName() + ".", e);
        }
    }

    /**
     * The default identity: the row's _id.
     */
    private static final class RowIdWrapper implements IdWrapper {
        private final Long id;

        private RowIdWrapper(Long id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RowIdWrapper && (id == null ? ((RowIdWrapper) o).id == null : id.equals(((RowIdWrapper) o).id));
        }

        @Override
        public int hashCode() {
            return id == null ? 0 : id.hashCode();
        }
    }
}
