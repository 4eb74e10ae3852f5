/*
 * Abstract base for chat messages that adds room, sender, timing, sticky flag and delivery status
 * to the id and version held by StoredObject. Subclasses report their kind through getType and
 * extend the Parcel format. Each calls super(source) and super.writeToParcel first, then reads or
 * writes its own fields, so the base fields always sit at the front of the parcel in a fixed
 * order.
 */
package com.sydania.franklysdk.model.message;

import android.os.Parcel;

import com.sydania.franklysdk.model.StoredObject;
import com.sydania.franklysdk.os.SimpleParcelable;

import java.util.Date;

abstract public class Message extends StoredObject
{
    /**
     * Boxed types let each field be null; for example, the short TextMessage and StickerMessage
     * constructors leave roomMessageId null.
     */
    private Boolean sticky;
    private Date modifiedOn;
    private Long roomId;
    private Long roomMessageId;
    private Long senderId;
    private Date sentOn;
    private Status status;

    public Message(Long id, Long version, Long roomId, Long roomMessageId, Long senderId, Boolean sticky, Status status, Date sentOn, Date modifiedOn)
    {
        super(id, version);

        this.sticky = sticky;
        this.modifiedOn = modifiedOn;
        this.roomId = roomId;
        this.roomMessageId = roomMessageId;
        this.senderId = senderId;
        this.sentOn = sentOn;
        this.status = status;
    }

    public Date getModifiedOn()
    {
        return modifiedOn;
    }

    public Long getRoomId()
    {
        return roomId;
    }

    public Long getRoomMessageId()
    {
        return roomMessageId;
    }

    public Long getSenderId()
    {
        return senderId;
    }

    public Date getSentOn()
    {
        return sentOn;
    }

    public Status getStatus()
    {
        return status;
    }

    public Boolean isSticky()
    {
        return sticky;
    }

    public void setModifiedOn(Date modifiedOn)
    {
        this.modifiedOn = modifiedOn;
    }

    public void setRoomId(Long roomId)
    {
        this.roomId = roomId;
    }

    public void setRoomMessageId(Long roomMessageId)
    {
        this.roomMessageId = roomMessageId;
    }

    public void setSenderId(Long senderId)
    {
        this.senderId = senderId;
    }

    public void setSentOn(Date sentOn)
    {
        this.sentOn = sentOn;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public void setSticky(Boolean sticky)
    {
        this.sticky = sticky;
    }

    /**
     * Lets callers tell messages apart without instanceof; each subclass here returns one fixed
     * constant.
     */
    public abstract Type getType();

    protected Message(Parcel source)
    {
        // Reads in exactly the order writeToParcel writes: sticky, modifiedOn, roomId,
        // roomMessageId, senderId, sentOn, status. Reordering one side alone would misread every
        // later value.
        super(source);

        this.sticky = SimpleParcelable.readBooleanObject(source);
        this.modifiedOn = SimpleParcelable.readDate(source);
        this.roomId = SimpleParcelable.readLongObject(source);
        this.roomMessageId = SimpleParcelable.readLongObject(source);
        this.senderId = SimpleParcelable.readLongObject(source);
        this.sentOn = SimpleParcelable.readDate(source);
        // readValue with the enum's class loader restores whatever writeValue stored for status,
        // including null.
        this.status = (Status)source.readValue(Status.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        SimpleParcelable.writeBooleanObject(dest, this.sticky);
        SimpleParcelable.writeDate(dest, this.modifiedOn);
        SimpleParcelable.writeLongObject(dest, this.roomId);
        SimpleParcelable.writeLongObject(dest, this.roomMessageId);
        SimpleParcelable.writeLongObject(dest, this.senderId);
        SimpleParcelable.writeDate(dest, this.sentOn);
        dest.writeValue(this.status);
    }

    /**
     * ImageMessage returns IMAGE, StickerMessage returns STICKER and TextMessage returns TEXT from
     * getType.
     */
    public enum Type
    {
        IMAGE,
        STICKER,
        TEXT
    }

    public enum Status
    {
        MEDIA_PENDING,
        MESSAGE_PENDING,
        READ,
        SENT,
        UNREAD
    }
}
