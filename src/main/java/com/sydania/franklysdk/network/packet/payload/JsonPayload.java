/*
 * Wraps a raw JSON string as a payload. toJson returns the text unchanged, while toObject and
 * getNormalized parse it again with the shared Gson instance on every call.
 */
package com.sydania.franklysdk.network.packet.payload;

class JsonPayload extends Payload {

    private String json;

    JsonPayload(String json) {
        this.json = json;
    }


    @Override
    public <T> T toObject(Class<T> classOfT) throws IllegalStateException {
        return GSON.fromJson(json, classOfT);
    }

    @Override
    public Object getNormalized() {
        return GSON.fromJson(json, Object.class);
    }

    @Override
    public String toJson() {
        return json;
    }

    @Override
    public String toString() {
        return "JsonPayload{" +
               "json='" + json + '\'' +
               '}';
    }
}
