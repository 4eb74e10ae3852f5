package com.velritec.messages;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One direct message, as the server sends it: id, sender's user id, user name and photo, and the
 * text.
 */
public class Message implements Parcelable {
    private final int id;
    private final int userId;
    private final String username;
    private final String photoUrl;
    private final String body;

    public Message(JSONObject json) throws JSONException {
        this(json.getInt("id"), json.getInt("user_id"), json.getString("username"),
                json.optString("photo_url", null), json.getString("body"));
    }

    private Message(int id, int userId, String username, String photoUrl, String body) {
        this.id = id;
        this.userId = userId;
        this.username = username;
        this.photoUrl = photoUrl;
        this.body = body;
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(userId);
        out.writeString(username);
        out.writeString(photoUrl);
        out.writeString(body);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            return new Message(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
