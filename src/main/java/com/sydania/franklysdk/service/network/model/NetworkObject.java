package com.sydania.franklysdk.service.network.model;

import com.sydania.franklysdk.network.packet.payload.Mapping;
import com.google.gson.annotations.SerializedName;

/**
 * Base of the objects exchanged with the server: each one carries the server's version.
 */
public abstract class NetworkObject
{
    @Mapping(name = "version")
    @SerializedName("version")
    private Long version;

    protected NetworkObject()
    {
        //required by JSON serialization
    }

    protected NetworkObject(final Long version)
    {
        this.version = version;
    }

    public Long getVersion()
    {
        return version;
    }

    public void setVersion(final Long version)
    {
        this.version = version;
    }
}
