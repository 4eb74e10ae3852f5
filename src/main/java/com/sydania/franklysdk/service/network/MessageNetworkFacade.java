package com.sydania.franklysdk.service.network;

import com.sydania.franklysdk.network.FranklyClient;
import com.sydania.franklysdk.network.packet.ErrorInfo;
import com.sydania.franklysdk.network.packet.RequestPacket;
import com.sydania.franklysdk.network.packet.ResponsePacket;
import com.sydania.franklysdk.network.packet.payload.Payload;
import com.sydania.franklysdk.service.network.model.message.MessageNetworkObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

public class MessageNetworkFacade extends NetworkFacade<MessageNetworkObject> {

    public MessageNetworkFacade(FranklyClient franklyClient) {
        super(franklyClient);
    }

    @Override
    public MessageNetworkObject create(MessageNetworkObject networkObject)
            throws IllegalArgumentException, IOException {
        Payload requestPayload = Payload.fromObject(networkObject);

        RequestPacket.Builder builder = new RequestPacket.Builder();
        builder.setType(RequestPacket.Type.CREATE);

        // The target room comes from the message itself and is reused in the 404 error text.
        long roomId = networkObject.getRoomId();

        builder.setPath("rooms", String.valueOf(roomId), "messages");
        builder.setPayload(requestPayload);

        RequestPacket packet = builder.build();

        FranklyClient franklyClient = getFranklyClient();
        ResponsePacket response = franklyClient.send(packet);

        ResponsePacket.Type responseType = response.getType();
        Payload responsePayload = response.getPayload();

        // Only an OK response is parsed as a message. Every other type is read as ErrorInfo and
        // turned into an exception.
        if (responseType == ResponsePacket.Type.OK) {
            return responsePayload.toObject(MessageNetworkObject.class);
        }

        // Else, an error has occurred.
        ErrorInfo errorInfo = responsePayload.toObject(ErrorInfo.class);

        int statusCode = errorInfo.statusCode;
        // A 403 becomes an unchecked IllegalStateException carrying the server message, a 404 an
        // IllegalArgumentException naming the room, and any other status an IOException.
        switch (statusCode) {
            case HttpURLConnection.HTTP_FORBIDDEN:
                throw new IllegalStateException(errorInfo.message);
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new IllegalArgumentException(
                        "Room with ID '" + roomId + "' no longer exists.");
            default:
                throw new IOException("Error received: " + responsePayload);
        }
    }

    /**
     * Callers holding the base NetworkFacade type get UnsupportedOperationException here, as with
     * read() and update.
     */
    @Override
    public void delete(MessageNetworkObject networkObject) {
        throw new UnsupportedOperationException();
    }

    /**
     * Flags one message by sending a CREATE with no payload or parameters to its flag path.
     * Success returns nothing, and any non-OK type throws IOException.
     */
    public void flag(MessageNetworkObject messageNetworkObject) throws IOException {
        RequestPacket.Type type = RequestPacket.Type.CREATE;
        long roomId = messageNetworkObject.getRoomId();
        long roomMessageId = messageNetworkObject.getRoomMessageId();
        List<String> path = Arrays.asList(
                "rooms",
                String.valueOf(roomId),
                "messages",
                String.valueOf(roomMessageId),
                "flag"
        );

        ResponsePacket responsePacket = send(type, path);
        Payload payload = responsePacket.getPayload();
        ResponsePacket.Type responseType = responsePacket.getType();

        if (responseType != ResponsePacket.Type.OK) {
            throw new IOException("Error received: " + payload);
        }
    }

    @Override
    public List<MessageNetworkObject> read() {
        throw new UnsupportedOperationException();
    }

    /**
     * Internally invokes {@link #read(long, Boolean, MessageNetworkObject, long)}.
     *
     * @param roomId the ID of the room
     * @param count  the number of results to return
     * @return list of MessageNetworkObjects
     * @throws IOException if an error response is received
     */
    public List<MessageNetworkObject> read(long roomId, long count) throws IOException {
        // The false literal resolves to the primitive boolean overload, so sticky is sent as false
        // rather than omitted, and no offset is sent.
        return read(roomId, false, null, count);
    }

    /**
     * Internally invokes {@link #read(long, Boolean, MessageNetworkObject, long)}.
     *
     * @param roomId                     the ID of the room
     * @param offsetMessageNetworkObject the message to start at
     * @param count                      the number of results to return
     * @return list of MessageNetworkObjects
     * @throws IOException if an error response is received
     */
    public List<MessageNetworkObject> read(long roomId,
                                           MessageNetworkObject offsetMessageNetworkObject, long count) throws IOException {
        // Sticky is sent as false here too. A null offset object just leaves out the offset
        // parameter.
        return read(roomId, false, offsetMessageNetworkObject, count);
    }

    /**
     * The cast to Boolean routes this call to the Boolean overload. Without it, overload
     * resolution picks this primitive method again and it recurses until StackOverflowError. On
     * this path sticky is always sent, never omitted.
     */
    public List<MessageNetworkObject> read(long roomId,
                                           boolean stickyValue,
                                           MessageNetworkObject offsetMessageNetworkObject, long count) throws IOException {
        /**
         * Casting needed to select proper overloaded method.
         *
         * @see #read(long, Boolean, com.sydania.franklysdk.service.network.model.message.MessageNetworkObject, long)
         */
        return read(roomId, (Boolean) stickyValue, offsetMessageNetworkObject, count);
    }

    /**
     * Retrieves a list of messages available in a room.
     *
     * @param roomId                     The ID of the room for which we wish
     *                                   to retrieve messages.
     * @param stickyValue                The "sticky" parameter; omitted when null.
     * @param offsetMessageNetworkObject The offset to start at, useful for pagination.
     * @param count                      The number of results to return.
     * @return the messages retrieved
     */
    public List<MessageNetworkObject> read(long roomId,
                                           Boolean stickyValue,
                                           MessageNetworkObject offsetMessageNetworkObject, long count)
            throws IOException {
        RequestPacket.Builder requestPacketBuilder = new RequestPacket.Builder();
        requestPacketBuilder.setType(RequestPacket.Type.READ);
        requestPacketBuilder.setPath("rooms", String.valueOf(roomId), "messages");

        // A null sticky value omits the parameter. Only callers of this Boolean overload can pass
        // null.
        if (stickyValue != null) {
            requestPacketBuilder.addParameter("sticky", stickyValue);
        }

        if (offsetMessageNetworkObject != null) {
            // Offset is one below the given message's room message ID: for ID 50 the request
            // carries offset 49.
            requestPacketBuilder.addParameter("offset",
                    offsetMessageNetworkObject.getRoomMessageId() - 1);
        }

        requestPacketBuilder.addParameter("limit", count);

        RequestPacket packet = requestPacketBuilder.build();

        FranklyClient franklyClient = getFranklyClient();
        ResponsePacket response = franklyClient.send(packet);

        ResponsePacket.Type responseType = response.getType();
        if (responseType != ResponsePacket.Type.OK) {
            throw new IOException("Error received: " + response.getPayload());
        }

        Payload payload = response.getPayload();
        MessageNetworkObject[] messageNetworkObjects = payload.toObject(MessageNetworkObject[].class);
        // Arrays.asList gives a fixed-size list backed by the parsed array, so callers cannot add
        // or remove elements.
        return Arrays.asList(messageNetworkObjects);
    }

    @Override
    public MessageNetworkObject update(MessageNetworkObject networkObject) {
        throw new UnsupportedOperationException();
    }
}
