/*
 * Holds one user profile in memory: avatar URL, creation date, display name and modified date,
 * with id and version passed to DatabaseObject. UserDatabaseManager stores both dates as
 * milliseconds, so they must be non-null before the object is written. isManagedExternally returns
 * true.
 */
package com.sydania.franklysdk.service.database.model;

import com.dortatra.databaselibrary.model.DatabaseObject;

import java.util.Date;

public class UserDatabaseObject extends DatabaseObject {
    private String avatarImageUrlString;
    /**
     * Read with getTime() when the object is written, so null here makes the write throw.
     */
    private Date createdOn;
    private String displayName;
    private Date modifiedOn;

    public UserDatabaseObject(Long id, Long version, String avatarImageUrlString, Date createdOn, String displayName, Date modifiedOn) {
        super(id, version);
        this.avatarImageUrlString = avatarImageUrlString;
        this.createdOn = createdOn;
        this.displayName = displayName;
        this.modifiedOn = modifiedOn;
    }

    public String getAvatarImageUrlString() {
        return avatarImageUrlString;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    @Override
    public boolean isManagedExternally() {
        return true;
    }

    public void setAvatarImageUrlString(String avatarImageUrlString) {
        this.avatarImageUrlString = avatarImageUrlString;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }
}
