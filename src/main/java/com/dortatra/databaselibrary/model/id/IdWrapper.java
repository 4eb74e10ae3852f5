/*
 * Empty marker interface, with no methods for implementers to provide.
 */
package com.dortatra.databaselibrary.model.id;

public interface IdWrapper {
}
