/*
 * Translates between packets and OkHttp requests and responses for the REST API. An outgoing
 * packet becomes a URL made of the base URL, token and seed query parameters, each path segment
 * and each packet parameter, sent with JSON headers and a JSON body whose HTTP method follows the
 * request type. An incoming response is sorted by status code into OK or ERROR, or rejected, and
 * its body text becomes the payload. The token and seed are state held by this translator and go
 * into every request built after setToken and setSeed.
 */
package com.sydania.franklysdk.network.packet;

import com.sydania.franklysdk.network.packet.payload.Payload;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RestPacketTranslator implements PacketTranslator<Response, Request> {
    // =========================================================================
    private static final String TAG = RestPacketTranslator.class.getSimpleName();

    private static final String USER_AGENT = "User-Agent";
    private static final String ACCEPT = "Accept";
    private static final String CONTENT_TYPE = "Content-Type";

    private static final String APPLICATION_JSON = "application/json";

    // =========================================================================
    private int seed;
    /**
     * The seed has no initializer, so it is sent as "0" until setSeed is called.
     */
    private String token;
    private HttpUrl baseUrl;

    // =========================================================================
    public RestPacketTranslator(HttpUrl baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public Request convertFromPacket(RequestPacket packet) throws PacketTranslationException, IllegalArgumentException {
        // The token is added as already encoded, so OkHttp does not escape it again; the seed goes
        // in as its decimal string.
        final HttpUrl.Builder urlBuilder = baseUrl.newBuilder()
                .addEncodedQueryParameter("token", token)
                .addQueryParameter("seed", String.valueOf(seed));

        // Each segment is added and percent-encoded on its own, so a "/" inside a segment does not
        // start a new path level.
        for (String pathPart : packet.getPath()) {
            urlBuilder.addPathSegment(pathPart);
        }

        final Map<String, Object> parameters = packet.getParameters();
        for (final Map.Entry<String, Object> param : parameters.entrySet()) {
            // String.valueOf turns a null parameter value into the text "null" instead of leaving
            // it out.
            urlBuilder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }

        final Request.Builder requestBuilder = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader(ACCEPT, APPLICATION_JSON)
                .addHeader(USER_AGENT, "Frankly-SDK/1.0.0 (Android)");

        // The body is built for every type, and an empty JSON object is used when there is no
        // payload; READ uses GET, which sends no body.
        RequestBody body;
        Payload payload = packet.getPayload();
        if (payload != null) {
            body = RequestBody.create(MediaType.parse(APPLICATION_JSON), payload.toJson());
        } else {
            body = RequestBody.create(MediaType.parse(APPLICATION_JSON), "{}");
        }
        switch (packet.getType()) {
            case READ:
                requestBuilder.get();
                break;
            case CREATE:
                requestBuilder.post(body);
                break;
            case UPDATE:
                requestBuilder.put(body);
                break;
            case DELETE:
                requestBuilder.delete(body);
                break;
            default:
                throw new IllegalArgumentException("Unsupported request : " + packet.getType());
        }

        return requestBuilder.build();
    }

    @Override
    public ResponsePacket convertToPacket(Response response) throws PacketTranslationException,
            IllegalStateException, IllegalArgumentException {
        final ResponsePacket.Type packetType;

        // 200, 201 and 204 count as OK and 400, 403, 404 and 502 as ERROR; any other code, such as
        // 500, throws IllegalArgumentException.
        final int statusCode = response.code();
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_NO_CONTENT:
                // OK
                packetType = ResponsePacket.Type.OK;
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                // Error
                packetType = ResponsePacket.Type.ERROR;
                break;

            // A 401 throws IllegalStateException instead of giving an ERROR packet, so callers can
            // tell an authentication failure apart from other errors.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // Invalid token
                throw new IllegalStateException("Invalid token.");

            default:
                // Unsupported status code
                throw new IllegalArgumentException("Unexpected status code : " + statusCode);
        }

        String content;

        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            try {
                content = responseBody.string();
            } catch (IOException e) {
                throw new PacketTranslationException("Failed to read content.", e);
            }
        } else {
            content = null;
        }

        final Payload payload;
        // For an error, the raw body text (possibly null) becomes the ErrorInfo message next to
        // the status code; it is not parsed as JSON.
        if (packetType == ResponsePacket.Type.ERROR) {
            final ErrorInfo errorInfo = new ErrorInfo(statusCode, content);
            payload = Payload.fromObject(errorInfo);
        } else {
            // A null, empty or whitespace-only body, as with a 204, gives a null payload rather
            // than a parse attempt.
            if (StringUtils.isNotBlank(content)) {
                payload = Payload.fromJson(content);
            } else {
                payload = null;
            }
        }

        // REST responses carry no seed, id, path or parameters, so these are 0 and null, unlike
        // the packets decoded from MessagePack.
        return new ResponsePacket(packetType, 0, 0, null, null, payload);
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
