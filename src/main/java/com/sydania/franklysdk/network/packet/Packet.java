/*
 * Base type for every packet: it holds the seed, id, path segments, query-style parameters and
 * payload shared by requests, responses and signals, while each subclass supplies its own enum
 * through getType. Every field is fixed at construction except the id. The path list and parameter
 * map are stored by reference, not copied, so a caller who changes them afterwards also changes
 * the packet.
 */
package com.sydania.franklysdk.network.packet;

import com.sydania.franklysdk.network.packet.payload.Payload;

import java.util.List;
import java.util.Map;

public abstract class Packet {
    private final int seed;
    private       int id;
    private final List<String> path;
    private final Map<String, Object> parameters;
    private final Payload payload;

    // =========================================================================
    protected Packet(int seed, int id, List<String> path, Map<String, Object> parameters, Payload payload) {
        this.seed = seed;
        this.id = id;
        this.path = path;
        this.parameters = parameters;
        this.payload = payload;
    }

    // =========================================================================
    public abstract Enum<?> getType();

    public int getSeed() {
        return seed;
    }

    public int getId() {
        return id;
    }

    public List<String> getPath() {
        return path;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * Protected so that each subclass decides whether the id may change; RequestPacket makes it
     * public.
     */
    protected void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" +
                "type=" + getType() +
                ", seed=" + seed +
                ", id=" + id +
                ", path=" + path +
                ", parameters=" + parameters +
                ", payload=" + payload +
                ']';
    }
}
