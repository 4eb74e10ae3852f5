/*
 * Sends request packets over plain HTTP: each call stamps the authenticator's current seed and
 * token onto one shared translator, converts the packet into an OkHttp request against the
 * application server, runs it synchronously and converts the HTTP response back into a response
 * packet. An HTTP 401 resets the authenticator, and translation failures reach callers as
 * IOException.
 */
package com.sydania.franklysdk.network.impl;

import android.content.Context;

import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.network.FranklyClient;
import com.sydania.franklysdk.network.ServerConfig;
import com.sydania.franklysdk.network.ServerGroup;
import com.sydania.franklysdk.network.packet.PacketTranslationException;
import com.sydania.franklysdk.network.packet.RequestPacket;
import com.sydania.franklysdk.network.packet.ResponsePacket;
import com.sydania.franklysdk.network.packet.RestPacketTranslator;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.TimeUnit;

public class RestFranklyClient extends FranklyClient {

    private final OkHttpClient httpClient;
    private final RestPacketTranslator restPacketTranslator;

    public RestFranklyClient(Context context, Authenticator authenticator,
                             String scheme, String hostname, int port) {
        super(context, authenticator, scheme, hostname, port);

        // The translator's base URL comes from the server group for this context, not from the
        // scheme, hostname and port handed to the superclass.
        URI applicationServer = ServerGroup.getApplicationServer(context);
        restPacketTranslator = new RestPacketTranslator(HttpUrl.get(applicationServer));

        httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(ServerConfig.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(ServerConfig.SO_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    @Override
    public ResponsePacket send(RequestPacket requestPacket) throws IOException {
        Authenticator authenticator = getAuthenticator();
        int seed = authenticator.getSeed();
        String token = authenticator.getToken();
        // Seed and token are read again on every send, so values the authenticator changes between
        // calls, for example after a reset, apply to the next request.
        restPacketTranslator.setSeed(seed);
        restPacketTranslator.setToken(token);
        Request request;
        ResponsePacket responsePacket;
        try {
            request = restPacketTranslator.convertFromPacket(requestPacket);
            Response response = httpClient.newCall(request).execute();
            // A 401 resets the authenticator but does not end this call: the response is still
            // converted and returned to the caller.
            if (isUnauthorized(response)) {
                authenticator.reset();
            }
            responsePacket = restPacketTranslator.convertToPacket(response);
        } catch (PacketTranslationException e) {
            throw new IOException(e);
        }
        return responsePacket;
    }

    private static boolean isUnauthorized(Response response) {
        return (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED);
    }
}
