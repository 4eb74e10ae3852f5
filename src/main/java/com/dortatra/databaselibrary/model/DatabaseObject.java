package com.dortatra.databaselibrary.model;

/**
 * A row of a table: its _id (null until stored) and its version.
 */
public abstract class DatabaseObject {

    /**
     * Version given to objects built without one.
     */
    public static final long INITIAL_VERSION = 1L;

    private Long id;
    private Long version;

    protected DatabaseObject(Long id) {
        this(id, INITIAL_VERSION);
    }

    protected DatabaseObject(Long id, Long version) {
        this.id = id;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * True when the id and version come from outside (a server): such a row keeps its id and is
     * only overwritten by a version at least as new. Otherwise the id is assigned by the database
     * and the version is counted up on each save.
     */
    public boolean isManagedExternally() {
        return false;
    }
}
