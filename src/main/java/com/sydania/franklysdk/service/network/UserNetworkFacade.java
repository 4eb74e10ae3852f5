/*
 * Reads and updates users on the server through the request and response exchange inherited from
 * NetworkFacade. Creating, deleting and listing all users are refused with
 * UnsupportedOperationException. Each supported call builds a list of path segments from fixed
 * words and a numeric id, passes it with a request type to send, then branches on the response
 * type. An OK reply decodes the payload into model objects, and anything else becomes an
 * IOException. The room lookups use the RoomNetworkObject only for its id, while update also sends
 * the user itself as the request payload.
 */
package com.sydania.franklysdk.service.network;

import com.sydania.franklysdk.network.FranklyClient;
import com.sydania.franklysdk.network.packet.ErrorInfo;
import com.sydania.franklysdk.network.packet.RequestPacket;
import com.sydania.franklysdk.network.packet.ResponsePacket;
import com.sydania.franklysdk.network.packet.payload.Payload;
import com.sydania.franklysdk.service.network.model.BanInfoNetworkObject;
import com.sydania.franklysdk.service.network.model.RoomNetworkObject;
import com.sydania.franklysdk.service.network.model.UserNetworkObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UserNetworkFacade
    extends NetworkFacade<UserNetworkObject>
{
    /**
     * Protected, so only this package or subclasses can construct it; the client goes straight to
     * the parent facade.
     */
    protected UserNetworkFacade(final FranklyClient franklyClient)
    {
        super(franklyClient);
    }

    /**
     * Users cannot be created through this facade; every call fails at once with
     * UnsupportedOperationException.
     */
    @Override
    public UserNetworkObject create(final UserNetworkObject userNetworkObject)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletion is refused in the same way as creation.
     */
    @Override
    public void delete(final UserNetworkObject userNetworkObject)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Fetches the users taking part in a room; for room id 42 the segments are rooms, 42,
     * participants. The returned list is a fixed-size view over the decoded array, so callers can
     * replace entries but adding or removing throws UnsupportedOperationException.
     */
    public List<UserNetworkObject> getParticipants(final RoomNetworkObject roomNetworkObject)
        throws IOException
    {
        final RequestPacket.Type requestType = RequestPacket.Type.READ;
        // getId returns a Long, so unboxing here throws NullPointerException when the room has no
        // id yet, before any request is sent.
        final long roomNetworkObjectId = roomNetworkObject.getId();
        final List<String> pathSequence = Arrays.asList(
            "rooms",
            String.valueOf(roomNetworkObjectId),
            "participants");

        final ResponsePacket responsePacket = send(requestType, pathSequence);
        final Payload payload = responsePacket.getPayload();
        final ResponsePacket.Type responseType = responsePacket.getType();
        switch(responseType)
        {
            case OK:
            {
                final UserNetworkObject[]  networkObjectsArray = payload.toObject(UserNetworkObject[].class);
                return Arrays.asList(networkObjectsArray);
            }

            default:
            {
                // Every non-OK type is treated as an error: the payload is decoded as ErrorInfo
                // and folded into the exception text.
                final ErrorInfo errorInfo = payload.toObject(ErrorInfo.class);
                throw new IOException("Error received: " + errorInfo);
            }
        }
    }

    /**
     * Same flow as getParticipants with subscribers as the last segment, giving rooms, 7,
     * subscribers for room 7, and the same fixed-size list and null-id behavior.
     */
    public List<UserNetworkObject> getSubscribers(final RoomNetworkObject roomNetworkObject)
        throws IOException
    {
        final RequestPacket.Type requestType = RequestPacket.Type.READ;
        final long roomNetworkObjectId = roomNetworkObject.getId();
        final List<String> pathSequence = Arrays.asList(
            "rooms",
            String.valueOf(roomNetworkObjectId),
            "subscribers");

        final ResponsePacket responsePacket = send(requestType, pathSequence);
        final Payload payload = responsePacket.getPayload();
        final ResponsePacket.Type responseType = responsePacket.getType();
        switch(responseType)
        {
            case OK:
            {
                final UserNetworkObject[]  networkObjectsArray = payload.toObject(UserNetworkObject[].class);
                return Arrays.asList(networkObjectsArray);
            }

            default:
            {
                final ErrorInfo errorInfo = payload.toObject(ErrorInfo.class);
                throw new IOException("Error received: " + errorInfo);
            }
        }
    }

    /**
     * Listing every user is not offered; only lookups by id or by room work.
     */
    @Override
    public List<UserNetworkObject> read()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Fetches one user; id 5 gives the segments users, 5, and the OK payload is decoded as a
     * single object rather than an array.
     */
    public UserNetworkObject read(final long id)
        throws IOException
    {
        final RequestPacket.Type requestType = RequestPacket.Type.READ;
        final List<String> pathSequence = Arrays.asList(
            "users",
            String.valueOf(id));

        final ResponsePacket responsePacket = send(requestType, pathSequence);
        final Payload payload = responsePacket.getPayload();
        final ResponsePacket.Type responseType = responsePacket.getType();
        switch(responseType)
        {
            case OK:
            {
                return payload.toObject(UserNetworkObject.class);
            }

            default:
            {
                final ErrorInfo errorInfo = payload.toObject(ErrorInfo.class);
                throw new IOException("Error received: " + errorInfo);
            }
        }
    }

    /**
     * Fetches the ban record from the segments users, id, ban.
     */
    public BanInfoNetworkObject readBanInfo(final long userId)
        throws IOException
    {
        final RequestPacket.Type requestType = RequestPacket.Type.READ;
        final List<String> pathSequence = Arrays.asList(
            "users",
            String.valueOf(userId),
            "ban");

        final ResponsePacket responsePacket = send(requestType, pathSequence);
        final Payload payload = responsePacket.getPayload();
        final ResponsePacket.Type responseType = responsePacket.getType();
        switch(responseType)
        {
            case OK:
            {
                final BanInfoNetworkObject banInfoNetworkObject = payload.toObject(BanInfoNetworkObject.class);
                // Stamps the requested id onto the result, so it always carries the user it was
                // asked for, whatever the payload held for user_id.
                banInfoNetworkObject.setUserId(userId);
                return banInfoNetworkObject;
            }

            default:
            {
                // Unlike the other reads, a non-OK reply is not decoded as ErrorInfo; the message
                // only names the response type.
                throw new IOException("Unhandled response packet type '" + responseType + "' received");
            }
        }
    }

    /**
     * Sends the user as the UPDATE payload to users/id and returns the server's decoded copy, not
     * the argument.
     */
    @Override
    public UserNetworkObject update(final UserNetworkObject userNetworkObject)
        throws IOException
    {
        final RequestPacket.Type requestType = RequestPacket.Type.UPDATE;
        // As in getParticipants, a user without an id fails here with NullPointerException before
        // anything is sent.
        final long userNetworkObjectId = userNetworkObject.getId();
        final List<String> pathSequence = Arrays.asList(
            "users",
            String.valueOf(userNetworkObjectId));

        final Payload requestPayload = Payload.fromObject(userNetworkObject);

        final ResponsePacket responsePacket = send(requestType, pathSequence, requestPayload);
        final Payload responsePayload = responsePacket.getPayload();
        final ResponsePacket.Type responseType = responsePacket.getType();
        if(responseType == ResponsePacket.Type.OK)
        {
            return responsePayload.toObject(UserNetworkObject.class);
        }
        else
        {
            // If the error payload cannot be decoded and toObject throws IllegalStateException,
            // the raw payload text is reported instead, so the caller still receives an
            // IOException.
            try
            {
                final ErrorInfo errorInfo = responsePayload.toObject(ErrorInfo.class);
                throw new IOException("Error received: " + errorInfo);
            }
            catch(final IllegalStateException illegalStateException)
            {
                throw new IOException("Error received: " + responsePayload.toString());
            }
        }
    }
}
