/*
 * Room operations against the server: listing and fetching rooms, reading a room's user counts,
 * and adding or removing a user as participant or subscriber. Each call builds a path, sends it
 * through the inherited send with a READ, CREATE or DELETE request type, and checks the response
 * type. Any reply other than OK becomes an IOException carrying the payload, except in the count
 * lookup, which turns a 404 into IllegalArgumentException. The overloads that take objects only
 * take their ids and delegate to the id versions, and update returns null without contacting the
 * server.
 */
package com.sydania.franklysdk.service.network;

import com.sydania.franklysdk.network.FranklyClient;
import com.sydania.franklysdk.network.packet.ErrorInfo;
import com.sydania.franklysdk.network.packet.RequestPacket;
import com.sydania.franklysdk.network.packet.ResponsePacket;
import com.sydania.franklysdk.network.packet.payload.Payload;
import com.sydania.franklysdk.service.network.model.RoomCountsNetworkObject;
import com.sydania.franklysdk.service.network.model.RoomNetworkObject;
import com.sydania.franklysdk.service.network.model.UserNetworkObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RoomNetworkFacade extends NetworkFacade<RoomNetworkObject> {
    
    public RoomNetworkFacade(FranklyClient franklyClient) {
        super(franklyClient);
    }
    
    /**
     * Creating and deleting rooms are refused with UnsupportedOperationException.
     */
    @Override
    public RoomNetworkObject create(RoomNetworkObject networkObject) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void delete(RoomNetworkObject networkObject) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Adds a user to a room's participants with a CREATE request. The arguments come user first,
     * but the path puts the room first: invite(7, 3) sends to /rooms/3/participants/7.
     */
    public void invite(long userId, long roomId) throws IOException {
        RequestPacket.Type requestPacketType = RequestPacket.Type.CREATE;
        // The leading-slash path is split into segments by the private send below, through
        // RequestPacket.splitPath.
        String path = String.format("/rooms/%d/participants/%d", roomId, userId);
        // A non-OK reply becomes an IOException with the payload text.
        ResponsePacket responsePacket = send(requestPacketType, path);
        if (responsePacket.getType() != ResponsePacket.Type.OK) {
            throw new IOException("Error received : " + responsePacket.getPayload());
        }
    }
    
    public void invite(UserNetworkObject user, RoomNetworkObject room) throws IOException {
        long userId = user.getId();
        long roomId = room.getId();
        invite(userId, roomId);
    }
    
    /**
     * The reverse of invite: a DELETE on the same participant path, for example leave(7, 3)
     * targets /rooms/3/participants/7.
     */
    public void leave(long userId, long roomId) throws IOException {
        RequestPacket.Type requestPacketType = RequestPacket.Type.DELETE;
        String path = String.format("/rooms/%d/participants/%d", roomId, userId);
        ResponsePacket responsePacket = send(requestPacketType, path);
        if (responsePacket.getType() != ResponsePacket.Type.OK) {
            throw new IOException("Error received : " + responsePacket.getPayload());
        }
    }
    
    public void leave(UserNetworkObject user, RoomNetworkObject room) throws IOException {
        long userId = user.getId();
        long roomId = room.getId();
        leave(userId, roomId);
    }

    /**
     * Lists all rooms. The decoded array is wrapped by Arrays.asList, so the caller gets a
     * fixed-size list.
     */
    @Override
    public List<RoomNetworkObject> read() throws IOException {
        RequestPacket.Type requestPacketType = RequestPacket.Type.READ;
        ResponsePacket responsePacket = send(requestPacketType, "rooms");
        
        Payload payload = responsePacket.getPayload();
        ResponsePacket.Type type = responsePacket.getType();
        if (type != ResponsePacket.Type.OK) {
            throw new IOException("Error received : " + payload);
        }
        
        return Arrays.asList(payload.toObject(RoomNetworkObject[].class));
    }
    
    /**
     * Fetches one room. The path is passed as a segment list, rooms then the id, so the
     * string-splitting overload is not involved.
     */
    public RoomNetworkObject read(long id) throws IOException {
        RequestPacket.Type requestPacketType = RequestPacket.Type.READ;
        List<String> path = Arrays.asList("rooms", Long.toString(id));
        
        ResponsePacket responsePacket = send(requestPacketType, path);
        
        Payload payload = responsePacket.getPayload();
        ResponsePacket.Type type = responsePacket.getType();
        if (type != ResponsePacket.Type.OK) {
            throw new IOException("Error received : " + payload);
        }
        
        return payload.toObject(RoomNetworkObject.class);
    }
    
    /** Sends a request without parameters or payload to the slash-separated path. */
    private ResponsePacket send(RequestPacket.Type requestPacketType, String path) throws IOException {
        List<String> pathList = RequestPacket.splitPath(path);
        Map<String, String> parameters = Collections.emptyMap();
        Payload requestPayload = null;
        return send(requestPacketType, pathList, parameters, requestPayload);
    }
    
    /**
     * Subscribes a user to a room with a CREATE on the subscriber path. As with invite, the room
     * id comes first in the path: subscribe(7, 3) sends to /rooms/3/subscribers/7.
     */
    public void subscribe(long userId, long roomId) throws IOException {
        RequestPacket.Type requestPacketType = RequestPacket.Type.CREATE;
        String path = String.format("/rooms/%d/subscribers/%d", roomId, userId);
        ResponsePacket responsePacket = send(requestPacketType, path);
        ResponsePacket.Type packetType = responsePacket.getType();
        if (packetType != ResponsePacket.Type.OK) {
            throw new IOException("Error received : " + responsePacket.getPayload());
        }
    }
    
    public void subscribe(UserNetworkObject user, RoomNetworkObject room) throws IOException {
        long userId = user.getId();
        long roomId = room.getId();
        subscribe(userId, roomId);
    }
    
    /**
     * A DELETE on the same subscriber path that subscribe creates.
     */
    public void unsubscribe(long userId, long roomId) throws IOException {
        RequestPacket.Type requestPacketType = RequestPacket.Type.DELETE;
        String path = String.format("/rooms/%d/subscribers/%d", roomId, userId);
        ResponsePacket responsePacket = send(requestPacketType, path);
        ResponsePacket.Type packetType = responsePacket.getType();
        if (packetType != ResponsePacket.Type.OK) {
            throw new IOException("Error received : " + responsePacket.getPayload());
        }
    }
    
    public void unsubscribe(UserNetworkObject user, RoomNetworkObject room) throws IOException {
        long userId = user.getId();
        long roomId = room.getId();
        unsubscribe(userId, roomId);
    }
    
    /**
     * Reads a room's counts from rooms/{roomId}/count, so roomId 42 queries rooms/42/count. On OK
     * the payload is decoded as counts. Otherwise it is decoded as ErrorInfo: status 404 becomes
     * an IllegalArgumentException naming the room, and any other status becomes an IOException
     * with the payload.
     */
    public RoomCountsNetworkObject getRoomCounts(long roomId) throws IllegalArgumentException, IOException {
        RequestPacket.Type requestPacketType = RequestPacket.Type.READ;
        List<String> path = Arrays.asList("rooms", String.valueOf(roomId), "count");
        ResponsePacket responsePacket = send(requestPacketType, path);
        
        Payload payload = responsePacket.getPayload();
        ResponsePacket.Type type = responsePacket.getType();
        if (type == ResponsePacket.Type.OK) {
            return payload.toObject(RoomCountsNetworkObject.class);
        } else {
            ErrorInfo errorInfo = payload.toObject(ErrorInfo.class);
            if (errorInfo.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new IllegalArgumentException("Room with ID '" + roomId + "' does not exist.");
            } else {
                throw new IOException("Error received: " + payload);
            }
        }
    }
    
    /**
     * Sends nothing and always returns null, so callers get no updated room back.
     */
    @Override
    public RoomNetworkObject update(RoomNetworkObject networkObject) {
        return null;
    }
    
}
