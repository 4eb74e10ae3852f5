/*
 * Read-only models for a resource pack and the items inside it. Both classes are filled by
 * deserialization through their no-argument constructors, since neither has setters or other
 * constructors. The pack holds its own id, name, type, status, image URL and timestamps plus a
 * list of items. Each item records the id of the pack it belongs to alongside its own URL and
 * metadata. Timestamps and URLs stay as unparsed strings.
 */
package com.sydania.franklysdk.service.network.model;

import com.sydania.franklysdk.network.packet.payload.Mapping;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResourcePackNetworkObject
    extends NetworkObject
{
    @Mapping(name = "created_on")
    @SerializedName("created_on")
    private String createdOnString;

    @Mapping(name = "id")
    @SerializedName("id")
    private Long id;

    @Mapping(name = "image_url")
    @SerializedName("image_url")
    private String imageUrlString;

    @Mapping(name = "status")
    @SerializedName("status")
    private String status;

    @Mapping(name = "name")
    @SerializedName("name")
    private String name;

    @Mapping(name = "type")
    @SerializedName("type")
    private String type;

    @Mapping(name = "updated_on")
    @SerializedName("updated_on")
    private String updatedOnString;

    @Mapping(name = "resources")
    @SerializedName("resources")
    private List<ResourceItemNetworkObject> resources;

    /**
     * The empty constructor lets a deserializer build the object before filling its fields.
     */
    public ResourcePackNetworkObject()
    {
    }

    public String getCreatedOnString()
    {
        return createdOnString;
    }

    public Long getId()
    {
        return id;
    }

    public String getImageUrlString()
    {
        return imageUrlString;
    }

    public String getStatus()
    {
        return status;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getUpdatedOnString()
    {
        return updatedOnString;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it alter this object; it
     * stays null unless deserialization set it.
     */
    public List<ResourceItemNetworkObject> getResources()
    {
        return resources;
    }

    /**
     * Static nested type, so items can be created without a pack instance; resource_pack_id is the
     * only link back to the owning pack.
     */
    public static class ResourceItemNetworkObject
        extends NetworkObject
    {
        @Mapping(name = "created_on")
        @SerializedName("created_on")
        private String createdOnString;

        @Mapping(name = "id")
        @SerializedName("id")
        private Long id;

        @Mapping(name = "name")
        @SerializedName("name")
        private String name;

        @Mapping(name = "resource_pack_id")
        @SerializedName("resource_pack_id")
        private Long resourcePackId;

        @Mapping(name = "status")
        @SerializedName("status")
        private String status;

        @Mapping(name = "type")
        @SerializedName("type")
        private String type;

        @Mapping(name = "updated_on")
        @SerializedName("updated_on")
        private String updatedOnString;

        @Mapping(name = "url")
        @SerializedName("url")
        private String urlString;

        public ResourceItemNetworkObject()
        {
        }

        public String getCreatedOnString()
        {
            return createdOnString;
        }

        public Long getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public Long getResourcePackId()
        {
            return resourcePackId;
        }

        public String getStatus()
        {
            return status;
        }

        public String getType()
        {
            return type;
        }

        public String getUpdatedOnString()
        {
            return updatedOnString;
        }

        public String getUrlString()
        {
            return urlString;
        }
    }
}
