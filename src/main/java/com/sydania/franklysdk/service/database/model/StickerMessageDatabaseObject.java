/*
 * Holds one sticker message in memory: the room id, the room message id, an image URL string and a
 * sticker name, with id and version passed to DatabaseObject. Its room id and room message id are
 * the same pair that the text and image message objects carry.
 */
package com.sydania.franklysdk.service.database.model;

import com.dortatra.databaselibrary.model.DatabaseObject;

public class StickerMessageDatabaseObject extends DatabaseObject {
    private Long roomId;
    private Long roomMessageId;
    private String imageUrlString;
    private String stickerName;

    public StickerMessageDatabaseObject(Long id, Long version, Long roomId, Long roomMessageId, String imageUrlString, String stickerName) {
        super(id, version);
        this.roomId = roomId;
        this.roomMessageId = roomMessageId;
        this.imageUrlString = imageUrlString;
        this.stickerName = stickerName;
    }

    public String getImageUrlString() {
        return imageUrlString;
    }

    public Long getRoomId() {
        return roomId;
    }

    public Long getRoomMessageId() {
        return roomMessageId;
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

    /**
     * Free-form name kept next to the image URL; this class does not check it.
     */
    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }
}
