/*
 * Holds a user's ban state as exchanged with the server: a banned flag, creation and update
 * timestamps kept as raw strings, and the owning user id, each tagged with its wire name for both
 * Mapping and Gson.
 */
package com.sydania.franklysdk.service.network.model;

import com.sydania.franklysdk.network.packet.payload.Mapping;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BanInfoNetworkObject
    extends NetworkObject
{
    @Expose
    @Mapping(name = "banned")
    @SerializedName("banned")
    private Boolean banned;

    @Mapping(name = "created_on")
    @SerializedName("created_on")
    private String createdOnString;

    @Mapping(name = "updated_on")
    @SerializedName("updated_on")
    private String modifiedOnString;

    @Expose
    @Mapping(name = "user_id")
    @SerializedName("user_id")
    private Long userId;

    public BanInfoNetworkObject()
    {
        //required by JSON serialization
    }

    /**
     * Version goes to the parent NetworkObject; the other values are stored as given, nulls
     * included.
     */
    public BanInfoNetworkObject(
        final Long version,
        final Boolean banned,
        final String createdOnString,
        final String modifiedOnString,
        final Long userId)
    {
        super(version);
        this.banned = banned;
        this.createdOnString = createdOnString;
        this.modifiedOnString = modifiedOnString;
        this.userId = userId;
    }

    public Boolean getBanned()
    {
        return banned;
    }

    public String getCreatedOnString()
    {
        return createdOnString;
    }

    public String getModifiedOnString()
    {
        return modifiedOnString;
    }

    public Long getUserId()
    {
        return userId;
    }

    public void setBanned(final Boolean banned)
    {
        this.banned = banned;
    }

    public void setCreatedOnString(final String createdOnString)
    {
        this.createdOnString = createdOnString;
    }

    public void setModifiedOnString(final String modifiedOnString)
    {
        this.modifiedOnString = modifiedOnString;
    }

    /**
     * UserNetworkFacade.readBanInfo calls this after decoding, overriding whatever user_id arrived
     * in the payload.
     */
    public void setUserId(final Long userId)
    {
        this.userId = userId;
    }
}
