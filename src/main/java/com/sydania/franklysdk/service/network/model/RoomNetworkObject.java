/*
 * Models a room as decoded from the server, tying each field to its JSON name through Gson's
 * @SerializedName only. Unlike the user and ban models, it carries no Mapping or Expose
 * annotations. Values are kept as sent, including timestamps as strings. Only the update timestamp
 * gets a Date view, converted on each call through the shared IsoDateFormat instance in both
 * directions.
 */
package com.sydania.franklysdk.service.network.model;

import com.sydania.franklysdk.network.util.IsoDateFormat;
import com.sydania.franklysdk.util.LogUtils;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;

public class RoomNetworkObject
    extends NetworkObject
{
    @SerializedName("created_on")
    private String createdOnString;

    @SerializedName("updated_on")
    private String modifiedOnString;

    @SerializedName("id")
    private Long id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("avatar_image_url")
    private String avatarImageUrlString;

    @SerializedName("status")
    private String statusString;

    @SerializedName("list_position")
    private Long listPosition;

    @SerializedName("featured")
    private Boolean featured;

    @SerializedName("subscribed")
    private Boolean subscribed;

    @SerializedName("featured_image_url")
    private String featuredImageUrlString;

    public RoomNetworkObject()
    {
    }

    public String getAvatarImageUrlString()
    {
        return avatarImageUrlString;
    }

    /**
     * Creation time has only this string accessor; the class offers no Date conversion for it.
     */
    public String getCreatedOnString()
    {
        return createdOnString;
    }

    public String getDescription()
    {
        return description;
    }

    public String getFeaturedImageUrlString()
    {
        return featuredImageUrlString;
    }

    public Long getId()
    {
        return id;
    }

    public Long getListPosition()
    {
        return listPosition;
    }

    /**
     * Parses the stored string on every call rather than caching; for text the format cannot read
     * it logs the error and returns null, so callers must handle null as well as a date.
     */
    public Date getModifiedOn()
    {
        Date date;
        try
        {
            date = IsoDateFormat.INSTANCE.parse(modifiedOnString);
        }
        catch(final ParseException parseException)
        {
            date = null;
            LogUtils.e(RoomNetworkObject.class, "Unable to parse '" + modifiedOnString + "' as a date.", parseException);
        }
        return date;
    }

    public String getStatusString()
    {
        return statusString;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Boolean wrappers, so these can return null; unboxing into boolean without a check throws
     * NullPointerException.
     */
    public Boolean isFeatured()
    {
        return featured;
    }

    public Boolean isSubscribed()
    {
        return subscribed;
    }

    public void setAvatarImageUrlString(final String avatarImageUrlString)
    {
        this.avatarImageUrlString = avatarImageUrlString;
    }

    public void setCreatedOnString(final String createdOnString)
    {
        this.createdOnString = createdOnString;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public void setFeatured(final Boolean featured)
    {
        this.featured = featured;
    }

    public void setFeaturedImageUrlString(final String featuredImageUrlString)
    {
        this.featuredImageUrlString = featuredImageUrlString;
    }

    public void setId(final Long id)
    {
        this.id = id;
    }

    public void setListPosition(final Long listPosition)
    {
        this.listPosition = listPosition;
    }

    /**
     * Stores the formatted text, not the Date, so getModifiedOn later returns a freshly parsed
     * Date rather than the object passed in, and the string is what gets serialized.
     */
    public void setModifiedOn(final Date modifiedOn)
    {
        modifiedOnString = IsoDateFormat.INSTANCE.format(modifiedOn);
    }

    public void setStatusString(final String statusString)
    {
        this.statusString = statusString;
    }

    public void setSubscribed(final Boolean subscribed)
    {
        this.subscribed = subscribed;
    }

    public void setTitle(final String title)
    {
        this.title = title;
    }
}
