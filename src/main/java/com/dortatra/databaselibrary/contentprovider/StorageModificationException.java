/*
 * Checked exception whose only constructor requires both a detail message and a cause.
 */
package com.dortatra.databaselibrary.contentprovider;

public class StorageModificationException extends Exception {

    public StorageModificationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
