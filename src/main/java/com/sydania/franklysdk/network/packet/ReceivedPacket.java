/*
 * Common supertype of ResponsePacket and SignalPacket, letting convertToPacket return either kind;
 * callers tell them apart afterwards through getType.
 */
package com.sydania.franklysdk.network.packet;

import com.sydania.franklysdk.network.packet.payload.Payload;

import java.util.List;
import java.util.Map;

public abstract class ReceivedPacket extends Packet {
    protected ReceivedPacket(int seed, int id, List<String> path, Map<String, Object> parameters, Payload payload) {
        super(seed, id, path, parameters, payload);
    }
}
