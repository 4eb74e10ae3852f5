/*
 * Provides the shared plumbing that concrete facades use to talk to a FranklyClient, and declares
 * the create, read, update and delete operations each subclass must supply. Every send overload
 * fills in the pieces it lacks, an empty parameter map or a null payload or a path list parsed
 * from a string, and then hands off to the four-argument send. That method builds one
 * RequestPacket and returns the client's response unchanged. For example,
 * MessageNetworkFacade.flag calls send(type, path) and then checks the response type itself.
 */
package com.sydania.franklysdk.service.network;

import com.sydania.franklysdk.network.FranklyClient;
import com.sydania.franklysdk.network.packet.RequestPacket;
import com.sydania.franklysdk.network.packet.ResponsePacket;
import com.sydania.franklysdk.network.packet.payload.Payload;
import com.sydania.franklysdk.service.network.model.NetworkObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CRUD facade for a NetworkObject
 *
 * @param <T> the type of network object handled
 */
public abstract class NetworkFacade<T extends NetworkObject> {
    /**
     * Assigned only in the constructor and read through getFranklyClient, so every request from
     * one facade goes through the same client.
     */
    private FranklyClient franklyClient;

    protected NetworkFacade(FranklyClient franklyClient) {
        this.franklyClient = franklyClient;
    }

    protected FranklyClient getFranklyClient() {
        return franklyClient;
    }

    protected ResponsePacket send(RequestPacket.Type requestType,
                                  List<String> canonicalPath) throws IOException {
        Map<String, String> parameters = Collections.emptyMap();
        Payload payload = null;

        return send(requestType, canonicalPath, parameters, payload);
    }

    /**
     * Converts a string path to a segment list with RequestPacket.splitPath; unlike the list-based
     * overloads, it accepts caller parameters but always sends no payload.
     */
    protected ResponsePacket send(RequestPacket.Type requestType,
                                  String canonicalPath,
                                  Map<String, String> parameters) throws IOException {
        List<String> parsedCanonicalPath = RequestPacket.splitPath(canonicalPath);
        Payload payload = null;

        return send(requestType, parsedCanonicalPath, parameters, payload);
    }

    protected ResponsePacket send(RequestPacket.Type requestType,
                                  List<String> parsedCanonicalPath,
                                  Payload payload) throws IOException {
        Map<String, String> parameters = Collections.emptyMap();

        return send(requestType, parsedCanonicalPath, parameters, payload);
    }

    /**
     * Parameters must be non-null because entrySet is called on them directly; an empty map adds
     * no query parameters. Entries are added in the map's own iteration order.
     */
    protected ResponsePacket send(RequestPacket.Type requestType,
                                  List<String> parsedCanonicalPath,
                                  Map<String, String> parameters,
                                  Payload payload) throws IOException {
        RequestPacket.Builder requestPacketBuilder = new RequestPacket.Builder();
        requestPacketBuilder.setType(requestType);
        requestPacketBuilder.setPath(parsedCanonicalPath);

        Set<Map.Entry<String, String>> mapEntries = parameters.entrySet();

        for (Map.Entry<String, String> mapEntry : mapEntries) {
            String key = mapEntry.getKey();
            String value = mapEntry.getValue();

            requestPacketBuilder.addParameter(key, value);
        }

        // Set whether or not it is null, since the three shorter overloads pass null when there is
        // no body.
        requestPacketBuilder.setPayload(payload);

        RequestPacket packet = requestPacketBuilder.build();

        FranklyClient franklyClient = getFranklyClient();
        // No status check happens here, so callers must inspect the response type.
        return franklyClient.send(packet);
    }

    public abstract T create(T networkObject) throws IOException;

    public abstract void delete(T networkObject) throws IOException;

    public abstract List<T> read() throws IOException;

    public abstract T update(T networkObject) throws IOException;
}
