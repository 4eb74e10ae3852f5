/*
 * Holds the shared details of one message in memory: room id, room message id, sender, status,
 * sent and modified dates, a sticky flag and a type. Type has one constant for each kind of
 * message that has its own object in this package: image, sticker and text. Status and Type are
 * nested enums, so each message carries exactly one value of each, or null.
 */
package com.sydania.franklysdk.service.database.model;

import com.dortatra.databaselibrary.model.DatabaseObject;

import java.util.Date;

public class MessageDatabaseObject extends DatabaseObject {
    private Long roomId;
    private Long roomMessageId;
    private Long senderId;
    private Status status;
    private Date sentOn;
    private Date modifiedOn;
    private Boolean sticky;
    private Type type;

    /**
     * The constructor takes sticky before status and sentOn, which is a different order from the
     * field declarations. Callers must pass arguments in parameter order.
     */
    public MessageDatabaseObject(Long id, Long version, Long roomId, Long roomMessageId, Long senderId, Boolean sticky, Status status, Date sentOn, Date modifiedOn, Type type) {
        super(id, version);
        this.roomId = roomId;
        this.roomMessageId = roomMessageId;
        this.senderId = senderId;
        this.status = status;
        this.sentOn = sentOn;
        this.modifiedOn = modifiedOn;
        this.sticky = sticky;
        this.type = type;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    public Long getRoomId() {
        return roomId;
    }

    public Long getRoomMessageId() {
        return roomMessageId;
    }

    public Long getSenderId() {
        return senderId;
    }

    public Date getSentOn() {
        return sentOn;
    }

    public Status getStatus() {
        return status;
    }

    public Type getType() {
        return type;
    }

    /**
     * Boxed, so it can return null.
     */
    public Boolean isSticky() {
        return sticky;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public void setRoomMessageId(Long roomMessageId) {
        this.roomMessageId = roomMessageId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void setSentOn(Date sentOn) {
        this.sentOn = sentOn;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setSticky(Boolean sticky) {
        this.sticky = sticky;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Message states, from pending media or text through SENT to READ and UNREAD.
     */
    public enum Status {
        MEDIA_PENDING,
        MESSAGE_PENDING,
        READ,
        SENT,
        UNREAD;
    }

    public enum Type {
        IMAGE,
        STICKER,
        TEXT;
    }
}
