/*
 * Describes a failed request as an HTTP status code and an error text; the Gson and Mapping
 * annotations bind both fields to the keys "status" and "error". RestPacketTranslator wraps one,
 * built from the raw response body, as the payload of error responses.
 */
package com.sydania.franklysdk.network.packet;

import com.sydania.franklysdk.network.packet.payload.Mapping;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorInfo {
    @Mapping(name = "status")
    @Expose
    @SerializedName("status")
    public final int statusCode;

    @Mapping(name = "error")
    @Expose
    @SerializedName("error")
    public final String message;

    // =========================================================================
    public ErrorInfo(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorInfo{" +
                "statusCode=" + statusCode +
                ", message='" + message + '\'' +
                '}';
    }
}
