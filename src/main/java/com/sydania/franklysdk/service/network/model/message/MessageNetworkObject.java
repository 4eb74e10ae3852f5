/*
 * Carries one chat message as exchanged with the server: a list of Content parts plus the room,
 * message id, sender, sticky flag and two timestamps. Gson maps each field to its snake_case JSON
 * key through SerializedName, and the version is handed to the NetworkObject superclass. The
 * timestamps stay as raw strings, so any parsing of them happens outside this class.
 */
package com.sydania.franklysdk.service.network.model.message;

import com.sydania.franklysdk.network.packet.payload.Mapping;
import com.sydania.franklysdk.service.network.model.NetworkObject;
import com.sydania.franklysdk.service.network.model.message.content.Content;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageNetworkObject extends NetworkObject {

    /*
     * network
     */
    @Mapping(name = "contents")
    @Expose
    @SerializedName("contents")
    private List<Content> contents;

    /**
     * Boxed so that a missing key stays null. isSticky hands back the Boolean as is, so unboxing
     * it at the call site throws NullPointerException when the server sent nothing.
     */
    @Mapping(expose = false, name = "sticky")
    @Expose(serialize = false)
    @SerializedName("sticky")
    private Boolean sticky;

    /**
     * Held in wire form only; nothing here checks or converts the format the server sends.
     */
    @Mapping(expose = false, name = "updated_on")
    @Expose(serialize = false)
    @SerializedName("updated_on")
    private String modifiedOnString;

    @Mapping(expose = false, name = "room_id")
    @Expose(serialize = false)
    @SerializedName("room_id")
    private Long roomId;

    /**
     * Room_id, sender_id and the timestamps have Expose with serialize=false, but id carries a
     * plain Expose. In expose-only mode Gson therefore writes id back out as well as reading it.
     */
    @Mapping(expose = false, name = "id")
    @Expose
    @SerializedName("id")
    private Long roomMessageId;

    @Mapping(expose = false, name = "sender_id")
    @Expose(serialize = false)
    @SerializedName("sender_id")
    private Long senderId;

    @Mapping(expose = false, name = "sent_on")
    @Expose(serialize = false)
    @SerializedName("sent_on")
    private String sentOnString;

    /**
     * Leaves every field, version included, null so that Gson or a chain of setters can fill them
     * afterwards.
     */
    public MessageNetworkObject() {
        this(null, null, null, null, null, null, null, null);
    }

    public MessageNetworkObject(Long version,
                                List<Content> contents,
                                Boolean sticky,
                                String modifiedOnString,
                                Long roomId,
                                Long roomMessageId,
                                Long senderId,
                                String sentOnString) {
        super(version);
        this.contents = contents;
        this.sticky = sticky;
        this.modifiedOnString = modifiedOnString;
        this.roomId = roomId;
        this.roomMessageId = roomMessageId;
        this.senderId = senderId;
        this.sentOnString = sentOnString;
    }

    /*
     * public
     */
    public List<Content> getContents() { return contents; }

    public String getModifiedOnString() { return modifiedOnString; }

    public Long getRoomId() { return roomId; }

    public Long getRoomMessageId() { return roomMessageId; }

    public Long getSenderId() { return senderId; }

    public String getSentOnString() { return sentOnString; }

    public Boolean isSticky() { return sticky; }

    public void setContents(List<Content> contents) { this.contents = contents; }

    public void setModifiedOnString(String modifiedOnString) { this.modifiedOnString = modifiedOnString; }

    public void setRoomId(Long roomId) { this.roomId = roomId; }

    public void setRoomMessageId(Long roomMessageId) { this.roomMessageId = roomMessageId; }

    public void setSenderId(Long senderId) { this.senderId = senderId; }

    public void setSentOnString(String sentOnString) { this.sentOnString = sentOnString; }

    public void setSticky(Boolean sticky) { this.sticky = sticky; }
}
