/*
 * Holds one room in memory: title, description, avatar and featured image paths, a status, a
 * featured flag, a list position and a modified date, with id and version passed to
 * DatabaseObject. isManagedExternally returns true. TextMessageDatabaseManager uses a room's
 * getId() as the room_id when it deletes or replaces that room's messages.
 */
package com.sydania.franklysdk.service.database.model;

import com.dortatra.databaselibrary.model.DatabaseObject;

import java.util.Date;

public class RoomDatabaseObject extends DatabaseObject {
    private String title;
    private String description;
    private String avatarImagePath;
    private String featuredImagePath;
    private Status status;
    /**
     * A primitive boolean, so it is always true or false, unlike the boxed fields of the other
     * objects.
     */
    private boolean featured;
    /**
     * Boxed, so a room can have no list position.
     */
    private Long listPosition;
    private Date modifiedOn;

    public RoomDatabaseObject(Long id, Long version, String title, String description, String avatarImagePath, String featuredImagePath, Status status, boolean featured, Long listPosition, Date modifiedOn) {
        super(id, version);
        this.title = title;
        this.description = description;
        this.avatarImagePath = avatarImagePath;
        this.featuredImagePath = featuredImagePath;
        this.status = status;
        this.featured = featured;
        this.listPosition = listPosition;
        this.modifiedOn = modifiedOn;
    }

    public String getAvatarImagePath() {
        return avatarImagePath;
    }

    public String getDescription() {
        return description;
    }

    public String getFeaturedImagePath() {
        return featuredImagePath;
    }

    public Long getListPosition() {
        return listPosition;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    public Status getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFeatured() {
        return featured;
    }

    @Override
    public boolean isManagedExternally() {
        return true;
    }

    public void setAvatarImagePath(String avatarImagePath) {
        this.avatarImagePath = avatarImagePath;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setFeaturedImagePath(String featuredImagePath) {
        this.featuredImagePath = featuredImagePath;
    }

    public void setListPosition(Long listPosition) {
        this.listPosition = listPosition;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Room states; each room holds one of these or null.
     */
    public enum Status {
        ACTIVE,
        INACTIVE,
        UNPUBLISHED;
    }
}
