/*
 * Models a user for both decoding server replies and building update requests. Id and the two
 * timestamps are marked Expose(serialize = false) and Mapping(expose = false), so they are meant
 * to be received only. Display name and avatar URL are exposed both ways. Under a serializer
 * honoring these marks, an outgoing update carries just those two values.
 */
package com.sydania.franklysdk.service.network.model;

import com.sydania.franklysdk.network.packet.payload.Mapping;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserNetworkObject
    extends NetworkObject
{
    @Expose(serialize = false)
    @Mapping(expose = false, name = "created_on")
    @SerializedName("created_on")
    private String createdOnString;

    @Expose
    @Mapping(name = "display_name")
    @SerializedName("display_name")
    private String displayName;

    @Expose(serialize = false)
    @Mapping(expose = false, name = "id")
    @SerializedName("id")
    private Long id;

    @Expose(serialize = false)
    @Mapping(expose = false, name = "updated_on")
    @SerializedName("updated_on")
    private String modifiedOnString;

    @Expose
    @Mapping(name = "avatar_image_url")
    @SerializedName("avatar_image_url")
    private String avatarImageUrlString;

    public UserNetworkObject()
    {
        //required by serialization framework
    }

    /**
     * Parameter order differs from field order and three adjacent arguments are Strings, so
     * swapping avatar URL, creation time and display name still compiles; version goes to the
     * parent.
     */
    public UserNetworkObject(
        final Long version,
        final String avatarImageUrlString,
        final String createdOnString,
        final String displayName,
        final Long id,
        final String modifiedOnString)
    {
        super(version);
        this.avatarImageUrlString = avatarImageUrlString;
        this.createdOnString = createdOnString;
        this.displayName = displayName;
        this.id = id;
        this.modifiedOnString = modifiedOnString;
    }

    public String getAvatarImageUrlString()
    {
        return avatarImageUrlString;
    }

    public String getCreatedOnString()
    {
        return createdOnString;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public Long getId()
    {
        return id;
    }

    public String getModifiedOnString()
    {
        return modifiedOnString;
    }

    public void setAvatarImageUrlString(final String avatarImageUrlString)
    {
        this.avatarImageUrlString = avatarImageUrlString;
    }

    public void setCreatedOnString(final String createdOnString)
    {
        this.createdOnString = createdOnString;
    }

    public void setDisplayName(final String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * The id set here becomes the path segment in UserNetworkFacade.update, so it decides which
     * user is written.
     */
    public void setId(final Long id)
    {
        this.id = id;
    }

    public void setModifiedOnString(final String modifiedOnString)
    {
        this.modifiedOnString = modifiedOnString;
    }
}
