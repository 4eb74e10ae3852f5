/*
 * Wraps an in-memory object as a payload. getNormalized turns it into plain maps, lists and
 * scalars via Payload.normalize, and toJson serializes that normalized tree with Gson.
 */
package com.sydania.franklysdk.network.packet.payload;

class ObjectPayload extends Payload {

    private Object item;

    ObjectPayload(Object item) {
        this.item = item;
    }

    @Override
    public <T> T toObject(Class<T> classOfT) {
        T converted;
        try {
            // When the item already has the requested type, the same instance comes back with no
            // conversion; a null item also comes back as null.
            converted = classOfT.cast(item);
        }
        catch (ClassCastException error) {
            // Any other type takes a round trip: normalized tree, then JSON text, then classOfT.
            converted = GSON.fromJson(toJson(), classOfT);
        }
        return converted;
    }

    @Override
    public Object getNormalized() {
        try {
            return normalize(item);
        }
        catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Inaccessible type : " + item.getClass(), e);
        }
    }

    @Override
    public String toJson() {
        return GSON.toJson(getNormalized());
    }

    @Override
    public String toString() {
        return "ObjectPayload{" +
               "item=" + item +
               '}';
    }
}
