/*
 * Incoming reply to a request, marked OK or ERROR. The MessagePack translator builds it from
 * operation codes 0 and 1; the REST translator builds it from HTTP status codes, and its ERROR
 * packets carry an ErrorInfo payload.
 */
package com.sydania.franklysdk.network.packet;

import com.sydania.franklysdk.network.packet.payload.Payload;

import java.util.List;
import java.util.Map;

public final class ResponsePacket extends ReceivedPacket {
    private final Type type;

    // =========================================================================
    public enum Type {
        ERROR, OK
    }

    // =========================================================================
    public ResponsePacket(Type type, int seed, int id, List<String> path, Map<String, Object> parameters, Payload payload) {
        super(seed, id, path, parameters, payload);
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
