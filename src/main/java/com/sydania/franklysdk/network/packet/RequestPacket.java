/*
 * Outgoing packet typed READ, CREATE, UPDATE or DELETE, which the MessagePack translator turns
 * into an operation code and the REST translator into an HTTP method. The Builder collects fields
 * one at a time, and build() puts an empty path and an empty parameter map in place of any left
 * unset. splitPath turns a slash-separated string into path segments.
 */
package com.sydania.franklysdk.network.packet;

import com.sydania.franklysdk.network.packet.payload.Payload;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class RequestPacket extends Packet {
    private final Type type;

    // =========================================================================
    public enum Type {
        READ, CREATE, UPDATE, DELETE
    }

    // =========================================================================
    public RequestPacket(Type type, int seed, int id, List<String> path, Map<String, Object> parameters, Payload payload) {
        super(seed, id, path, parameters, payload);
        this.type = type;
    }

    @Override
    public void setId(int id) {
        // Made public so that an id can be given after the packet is built, before translation;
        // the MessagePack encoder writes the id only when it is non-zero.
        super.setId(id);
    }

    @Override
    public Type getType() {
        return type;
    }

    // =========================================================================
    public static List<String> splitPath(final String path) {
        // StringUtils.split drops empty tokens, so "/rooms//42/" gives ["rooms", "42"]; a string
        // with no slash is kept whole, so "" gives [""]. A null path throws NullPointerException
        // at indexOf.
        return path.indexOf('/') != -1 ?
                Arrays.asList(StringUtils.split(path, '/')) :
                Collections.singletonList(path);
    }

    // =========================================================================
    public static final class Builder {
        private Type    type;
        private int     seed;
        private int     id;
        private List<String> path;
        private Map<String, Object> parameters;
        private Payload payload;

        public Builder() {
            this.type = null;
            this.seed = 0;
            this.id = 0;
            this.path = null;
            this.parameters = null;
            this.payload = null;
        }

        public Builder setType(final Type type) {
            this.type = type;

            return this;
        }

        public Builder setSeed(final int seed) {
            this.seed = seed;

            return this;
        }

        public Builder setId(final int id) {
            this.id = id;

            return this;
        }

        /**
         * Keeps each argument as one segment with no splitting: setPath("a", "b/c") gives ["a",
         * "b/c"]. A call with one String chooses setPath(String), which does split.
         */
        public Builder setPath(final String... path) {
            setPath(Arrays.asList(path));

            return this;
        }

        public Builder setPath(final String path) {
            setPath(RequestPacket.splitPath(path));

            return this;
        }

        /**
         * Returns void, unlike the other setters, so it ends a builder chain.
         */
        public void setPath(final List<String> path) {
            this.path = path;
        }

        public Builder addParameter(final String key, final String value) {
            // The map is created on first use, so build() sees null and uses an empty map if no
            // parameter was ever added; a repeated key replaces the earlier value.
            if (parameters == null) {
                parameters = new HashMap<>();
            }

            parameters.put(key, value);
            return this;
        }

        /**
         * Values are stored as their toString text (the Integer 5 becomes "5"); a null value is
         * kept as a null entry, not skipped.
         */
        public Builder addParameter(final String key, final Object value) {
            if (value == null) {
                addParameter(key, (String) null);
            } else {
                addParameter(key, value.toString());
            }

            return this;
        }

        public Builder setPayload(final Payload payload) {
            this.payload = payload;

            return this;
        }

        public RequestPacket build() {
            // The type is not checked here and may be null. The built packet holds this builder's
            // own parameter map, so addParameter calls after build also show up in that packet.
            return new RequestPacket(type, seed, id, path != null ? path : Collections.emptyList(),
                    parameters != null ? parameters : Collections.emptyMap(), payload);
        }
    }
}
