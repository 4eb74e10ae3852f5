/*
 * Holds one text message in memory: room id, room message id and body, with id and version passed
 * to DatabaseObject. TextMessageDatabaseManager maps these fields to columns and identifies the
 * message by the room id and room message id together.
 */
package com.sydania.franklysdk.service.database.model;

import com.dortatra.databaselibrary.model.DatabaseObject;

public class TextMessageDatabaseObject extends DatabaseObject {
    /**
     * Must be non-null when this object is given to TextMessageDatabaseManager.delete, which
     * unboxes it.
     */
    private Long roomId;
    /**
     * When null, TextMessageDatabaseManager matches rows with room_message_id IS NULL instead of
     * binding a value.
     */
    private Long roomMessageId;
    private String body;

    public TextMessageDatabaseObject(Long id, Long version, Long roomId, Long roomMessageId, String body) {
        super(id, version);
        this.roomId = roomId;
        this.roomMessageId = roomMessageId;
        this.body = body;
    }

    public Long getRoomId() {
        return roomId;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public Long getRoomMessageId() {
        return roomMessageId;
    }

    public void setRoomMessageId(Long roomMessageId) {
        this.roomMessageId = roomMessageId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
