/*
 * Carries three user counts for a room, active, online and subscribed, read from a payload and
 * offered only through getters.
 */
package com.sydania.franklysdk.service.network.model;

import com.sydania.franklysdk.network.packet.payload.Mapping;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RoomCountsNetworkObject
{
    /**
     * Both annotations mark the counts as not serialized, so they travel only from server to
     * client; a field never set by deserialization reads 0.
     */
    @Expose(serialize = false)
    @Mapping(expose = false, name = "active")
    @SerializedName("active")
    private int activeUsers;

    @Expose(serialize = false)
    @Mapping(expose = false, name = "online")
    @SerializedName("online")
    private int onlineUsers;

    @Expose(serialize = false)
    @Mapping(expose = false, name = "subscribed")
    @SerializedName("subscribed")
    private int subscribedUsers;

    public RoomCountsNetworkObject()
    {

    }

    public int getActiveUsers()
    {
        return activeUsers;
    }

    public int getOnlineUsers()
    {
        return onlineUsers;
    }

    public int getSubscribedUsers()
    {
        return subscribedUsers;
    }
}
