/*
 * A text message: the shared message fields plus a body string. It has constructors for full data,
 * for data without an id, and for a new outgoing message, plus Parcel support through CREATOR.
 */
package com.sydania.franklysdk.model.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class TextMessage extends Message
{
    private String body;

    public TextMessage(Long id, Long version, Long roomId, Long roomMessageId, Long senderId, Boolean sticky, Status status, Date sentOn, Date modifiedOn, String body)
    {
        super(id, version, roomId, roomMessageId, senderId, sticky, status, sentOn, modifiedOn);

        this.body = body;
    }

    public TextMessage(Long version, Long roomId, Long roomMessageId, Long senderId, Boolean sticky, Status status, Date sentOn, Date modifiedOn, String body)
    {
        this(null, version, roomId, roomMessageId, senderId, sticky, status, sentOn, modifiedOn, body);
    }

    public TextMessage(long roomId, long senderId, boolean sticky, String body)
    {
        // Starts a new message as version 1 with status MESSAGE_PENDING and no id or room message
        // id. sentOn and modifiedOn come from two separate clock reads. The primitive parameters
        // mean roomId, senderId and sticky can't be null here.
        this(null, 1L, roomId, null, senderId, sticky, Status.MESSAGE_PENDING, Calendar.getInstance().getTime(), Calendar.getInstance().getTime(), body);
    }

    public Type getType()
    {
        return Type.TEXT;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    protected TextMessage(Parcel source)
    {
        super(source);

        // Read after the base fields, matching writeToParcel, which writes the body last.
        this.body = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(this.body);
    }

    public static final Parcelable.Creator<TextMessage> CREATOR = new Parcelable.Creator<TextMessage>()
    {
        public TextMessage createFromParcel(Parcel source)
        {
            return new TextMessage(source);
        }

        public TextMessage[] newArray(int size)
        {
            return new TextMessage[size];
        }
    };
}
