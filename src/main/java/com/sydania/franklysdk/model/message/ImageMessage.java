/*
 * An image message: the shared message fields plus one URL string. It can be built directly,
 * rebuilt from a Parcel through CREATOR, and written back by writeToParcel. The parcel constructor
 * and writeToParcel must stay in step: both first hand off to Message for the shared fields, then
 * handle urlString.
 */
package com.sydania.franklysdk.model.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ImageMessage extends Message
{
    private String urlString;

    public ImageMessage(Long id, Long version, Long roomId, Long roomMessageId, Long senderId, Boolean sticky, Status status, Date sentOn, Date modifiedOn, String urlString)
    {
        super(id, version, roomId, roomMessageId, senderId, sticky, status, sentOn, modifiedOn);

        this.urlString = urlString;
    }

    public ImageMessage(Long version, Long roomId, Long roomMessageId, Long senderId, Boolean sticky, Status status, Date sentOn, Date modifiedOn, String urlString)
    {
        // Passes a null id, so the message starts without one, while every other field is taken as
        // given.
        this(null, version, roomId, roomMessageId, senderId, sticky, status, sentOn, modifiedOn, urlString);
    }

    public Type getType()
    {
        return Type.IMAGE;
    }

    public String getUrlString()
    {
        return urlString;
    }

    public void setUrlString(String urlString)
    {
        this.urlString = urlString;
    }

    protected ImageMessage(Parcel source)
    {
        super(source);

        // Read right after the base fields, in the same position writeToParcel wrote it.
        this.urlString = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        // Written last, after super.writeToParcel. Moving it before the base fields would make
        // every value read back by the parcel constructor shift.
        dest.writeString(this.urlString);
    }

    public static final Parcelable.Creator<ImageMessage> CREATOR = new Parcelable.Creator<ImageMessage>()
    {
        public ImageMessage createFromParcel(Parcel source)
        {
            return new ImageMessage(source);
        }

        public ImageMessage[] newArray(int size)
        {
            return new ImageMessage[size];
        }
    };
}
