/*
 * Base for the SDK's database managers. It sets the content provider authority to the host package
 * name plus a fixed suffix, so package a.b gives a.b.contentprovider.FranklySdkContentProvider.
 */
package com.sydania.franklysdk.service.database;

import android.content.Context;

import com.dortatra.databaselibrary.model.DatabaseObject;
import com.dortatra.databaselibrary.service.Manager;

public abstract class DatabaseManager<T extends DatabaseObject> extends Manager<T> {

    protected DatabaseManager(final Context context) {
        super(context);
    }

    @Override
    protected String getAuthority() {
        return packageName + ".contentprovider.FranklySdkContentProvider";
    }

}
