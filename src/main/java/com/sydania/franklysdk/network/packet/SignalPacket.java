/*
 * Incoming packet typed PUSH or DELETE, separate from ResponsePacket. Only the MessagePack
 * translator creates it, from operation codes 2 and 3 in the flags;
 * RestPacketTranslator.convertToPacket always returns a ResponsePacket instead.
 */
package com.sydania.franklysdk.network.packet;

import com.sydania.franklysdk.network.packet.payload.Payload;

import java.util.List;
import java.util.Map;

public final class SignalPacket extends ReceivedPacket {
    private final Type type;

    // =========================================================================
    public enum Type {
        PUSH, DELETE
    }

    // =========================================================================
    public SignalPacket(Type type, int seed, int id, List<String> path, Map<String, Object> parameters, Payload payload) {
        super(seed, id, path, parameters, payload);
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
