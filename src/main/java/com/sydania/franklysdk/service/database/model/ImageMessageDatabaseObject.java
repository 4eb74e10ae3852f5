/*
 * Holds one image message in memory: the room id, the room message id and an image URL string,
 * with id and version passed to DatabaseObject. It has the same room id and room message id pair
 * that TextMessageDatabaseObject carries.
 */
package com.sydania.franklysdk.service.database.model;

import com.dortatra.databaselibrary.model.DatabaseObject;

public class ImageMessageDatabaseObject extends DatabaseObject {
    private Long roomId;
    /**
     * Boxed, so it can be null.
     */
    private Long roomMessageId;
    private String imageUrlString;

    public ImageMessageDatabaseObject(Long id, Long version, Long roomId, Long roomMessageId, String imageUrlString) {
        super(id, version);
        this.roomId = roomId;
        this.roomMessageId = roomMessageId;
        this.imageUrlString = imageUrlString;
    }

    public Long getRoomId() {
        return roomId;
    }

    public Long getRoomMessageId() {
        return roomMessageId;
    }


    public String getImageUrlString() {
        return imageUrlString;
    }

    public void setImageUrlString(String imageUrlString) {
        this.imageUrlString = imageUrlString;
    }


    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public void setRoomMessageId(Long roomMessageId) {
        this.roomMessageId = roomMessageId;
    }
}
