/*
 * Resource-pack access over the server connection: only read is implemented, fetching the
 * "resources" path through the send method inherited from NetworkFacade and decoding the reply
 * into ResourcePackNetworkObject entries. Create, delete and update throw
 * UnsupportedOperationException.
 */
package com.sydania.franklysdk.service.network;

import com.sydania.franklysdk.network.FranklyClient;
import com.sydania.franklysdk.network.packet.RequestPacket;
import com.sydania.franklysdk.network.packet.ResponsePacket;
import com.sydania.franklysdk.network.packet.payload.Payload;
import com.sydania.franklysdk.service.network.model.ResourcePackNetworkObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ResourceNetworkFacade extends NetworkFacade<ResourcePackNetworkObject> {
    
    public ResourceNetworkFacade(FranklyClient franklyClient) {
        super(franklyClient);
    }
    
    @Override
    public ResourcePackNetworkObject create(ResourcePackNetworkObject networkObject) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void delete(ResourcePackNetworkObject networkObject) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Any reply other than OK becomes an IOException carrying the payload text. An OK payload is
     * decoded as an array and wrapped by Arrays.asList, so the returned list is fixed-size.
     */
    @Override
    public List<ResourcePackNetworkObject> read() throws IOException {
        RequestPacket.Type requestType = RequestPacket.Type.READ;
        List<String> path = Arrays.asList("resources");
        
        ResponsePacket responsePacket = send(requestType, path);
        
        Payload payload = responsePacket.getPayload();
        ResponsePacket.Type type = responsePacket.getType();
        if (type != ResponsePacket.Type.OK) {
            throw new IOException("Error received : " + payload);
        }
        
        return Arrays.asList(payload.toObject(ResourcePackNetworkObject[].class));
    }
    
    @Override
    public ResourcePackNetworkObject update(ResourcePackNetworkObject networkObject) throws IOException {
        throw new UnsupportedOperationException();
    }
    
}
