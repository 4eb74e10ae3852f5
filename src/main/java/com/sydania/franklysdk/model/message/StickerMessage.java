/*
 * A sticker message: the shared message fields plus a sticker name and an image URL. Besides the
 * full constructors, a short one builds a new outgoing sticker with defaults. The Parcel
 * constructor and writeToParcel, reached through CREATOR, carry the two extra strings after the
 * base fields.
 */
package com.sydania.franklysdk.model.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class StickerMessage extends Message
{
    private String stickerName;
    private String urlString;

    public StickerMessage(Long id, Long version, Long roomId, Long roomMessageId, Long senderId, Boolean sticky, Status status, Date sentOn, Date modifiedOn, String urlString, String stickerName)
    {
        super(id, version, roomId, roomMessageId, senderId, sticky, status, sentOn, modifiedOn);

        this.urlString = urlString;
        this.stickerName = stickerName;
    }

    public StickerMessage(Long version, Long roomId, Long roomMessageId, Long senderId, Boolean sticky, Status status, Date sentOn, Date modifiedOn, String urlString, String stickerName)
    {
        this(null, version, roomId, roomMessageId, senderId, sticky, status, sentOn, modifiedOn, urlString, stickerName);
    }

    public StickerMessage(long roomId, long senderId, boolean sticky, String urlString, String stickerName)
    {
        // Defaults for a new message: no id, version 1, no room message id, status
        // MESSAGE_PENDING, and sentOn and modifiedOn both set to now. The two Calendar calls are
        // separate reads, so the times can differ slightly. The primitive parameters rule out null
        // for roomId, senderId and sticky.
        this(null, 1L, roomId, null, senderId, sticky, Status.MESSAGE_PENDING, Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), urlString, stickerName);
    }

    public Type getType()
    {
        return Type.STICKER;
    }

    public String getUrlString()
    {
        return urlString;
    }

    public void setUrlString(String urlString)
    {
        this.urlString = urlString;
    }

    public String getStickerName()
    {
        return stickerName;
    }

    public void setStickerName(String stickerName)
    {
        this.stickerName = stickerName;
    }

    protected StickerMessage(Parcel source)
    {
        super(source);

        // The parcel order is stickerName then urlString, unlike the constructors' parameter
        // order. It must match writeToParcel, or the two strings come back swapped.
        this.stickerName = source.readString();
        this.urlString = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(this.stickerName);
        dest.writeString(this.urlString);
    }

    public static final Parcelable.Creator<StickerMessage> CREATOR = new Parcelable.Creator<StickerMessage>()
    {
        public StickerMessage createFromParcel(Parcel source)
        {
            return new StickerMessage(source);
        }

        public StickerMessage[] newArray(int size)
        {
            return new StickerMessage[size];
        }
    };
}
