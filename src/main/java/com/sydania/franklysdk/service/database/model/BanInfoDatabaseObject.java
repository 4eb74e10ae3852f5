/*
 * Holds one ban record in memory: a banned flag, creation and modification dates, and a user id,
 * with id and version passed to DatabaseObject. isManagedExternally returns true.
 */
package com.sydania.franklysdk.service.database.model;

import com.dortatra.databaselibrary.model.DatabaseObject;

import java.util.Date;

public class BanInfoDatabaseObject extends DatabaseObject {
    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean banned;
    private Date createdOn;
    private Date modifiedOn;
    private Long userId;

    public BanInfoDatabaseObject(Long id, Long version, Boolean banned, Date createdOn, Date modifiedOn, Long userId) {
        super(id, version);
        this.banned = banned;
        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;
        this.userId = userId;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    public Long getUserId() {
        return userId;
    }

    /**
     * Returns the boxed flag; using it directly in a condition throws NullPointerException when it
     * is null.
     */
    public Boolean isBanned() {
        return banned;
    }

    @Override
    public boolean isManagedExternally() {
        return true;
    }

    public void setBanned(Boolean banned) {
        this.banned = banned;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
