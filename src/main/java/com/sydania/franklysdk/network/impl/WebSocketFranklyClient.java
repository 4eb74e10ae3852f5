/*
 * Keeps one WebSocketSuite at a time in an atomic holder and sends request packets through it,
 * failing at once when it is not connected. connect builds an https entry URL carrying the
 * authenticator's token and seed, then starts and installs a new suite. The suite's callbacks pass
 * signals to the SignalHandler and announce connect and disconnect through local broadcasts. A
 * suite clears itself from the holder when it shuts down, which lets a later connect start a fresh
 * one.
 */
package com.sydania.franklysdk.network.impl;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.network.FranklyClient;
import com.sydania.franklysdk.network.SignalHandler;
import com.sydania.franklysdk.network.packet.RequestPacket;
import com.sydania.franklysdk.network.packet.ResponsePacket;
import com.sydania.franklysdk.network.packet.SignalPacket;
import com.sydania.franklysdk.util.LogUtils;
import com.squareup.okhttp.HttpUrl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

public class WebSocketFranklyClient extends FranklyClient {

    /**
     * Action and extra names carry the SDK package name as prefix; receivers of the connectivity
     * broadcast read a boolean under EXTRA_CONNECTED.
     */
    private static final String PREFIX = FranklySdk.PACKAGE_NAME;
    public static final String CONNECTIVITY_ACTION = PREFIX + ".CONNECTIVITY_CHANGE";
    public static final String EXTRA_CONNECTED = PREFIX + ".connected";

    private final AtomicReference<WebSocketSuite> webSocketSuiteHolder = new AtomicReference<>();
    private SignalHandler signalHandler;

    public WebSocketFranklyClient(Context context, Authenticator authenticator,
                                  SignalHandler signalHandler,
                                  String scheme, String hostname, int port) {
        super(context, authenticator, scheme, hostname, port);
        this.signalHandler = signalHandler;
    }

    @Override
    public ResponsePacket send(RequestPacket requestPacket) throws IOException {
        // A suite that is still CONNECTING is rejected too, so a send made right after connect
        // fails until onOpen has run.
        WebSocketSuite webSocket = webSocketSuiteHolder.get();
        if (webSocket == null || !webSocket.isConnected()) {
            throw new IOException("websocket is not connected");
        }
        return webSocket.send(requestPacket);
    }

    protected URL getEntryUrl() throws URISyntaxException, IOException {
        String token = getAuthenticator().getToken();
        int seed = getAuthenticator().getSeed();

        // The scheme is fixed to https whatever scheme the superclass was given; the token is
        // added as already-encoded query text, while the seed is encoded as a decimal string.
        final HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(getHostname())
                .port(getPort())
                .encodedPath("/")
                .addEncodedQueryParameter("token", token)
                .addQueryParameter("seed", String.valueOf(seed))
                .build();

        // the query carries the auth token, so only the endpoint is logged
        LogUtils.d(WebSocketFranklyClient.class, "entryUri = "
                + url.scheme() + "://" + url.host() + ":" + url.port() + url.encodedPath());

        return url.url();
    }

    public synchronized void connect() throws IOException {
        WebSocketSuite webSocketSuite = webSocketSuiteHolder.get();
        // A CONNECTING or CONNECTED suite makes this a no-op; only a missing or CLOSED suite is
        // replaced.
        if (webSocketSuite != null && !webSocketSuite.isClosed()) {
            return;
        }
        URL targetUrl = null;
        try {
            targetUrl = getEntryUrl();
        } catch (URISyntaxException e) {
            throw new IOException("bad entry uri", e);
        }

        int seed = getAuthenticator().getSeed();

        WebSocketSuite newWebSocketSuite = new WebSocketSuiteImpl(targetUrl, seed);
        // The swap succeeds only if the holder still has the value read above; otherwise the new
        // suite, which has already started connecting, is shut down, and since it was never held
        // its onShutdown sends no broadcast.
        if (!webSocketSuiteHolder.compareAndSet(webSocketSuite, newWebSocketSuite)) {
            newWebSocketSuite.shutdown(new IllegalStateException("duplicated webSocketSuite"));
        }
    }

    private void broadcastConnectivityChanged(boolean connected) {
        Intent intent = new Intent(CONNECTIVITY_ACTION);
        intent.putExtra(EXTRA_CONNECTED, connected);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.sendBroadcast(intent);
    }

    public void disconnect() throws IOException {
        WebSocketSuite webSocketSuite = webSocketSuiteHolder.get();
        if (webSocketSuite != null && !webSocketSuite.isClosed()) {
            // Sends blocked on this suite receive the exception and fail with an IOException
            // wrapping it.
            webSocketSuite.shutdown(new IOException("force to disconnect"));
        }
    }

    public boolean isConnected() {
        WebSocketSuite webSocketSuite = webSocketSuiteHolder.get();
        return (webSocketSuite != null && webSocketSuite.isConnected());
    }

    private class WebSocketSuiteImpl extends WebSocketSuite {
        WebSocketSuiteImpl(URL url, int seed) {
            super(url, seed);
        }

        @Override
        public void onConnect() {
            broadcastConnectivityChanged(true);
        }

        @Override
        public void onSignal(SignalPacket signalPacket) {
            signalHandler.handleSignal(signalPacket);
        }

        @Override
        public void onShutdown(Exception reason) {
            // Only the suite still in the holder clears it and reports disconnection, so a
            // replaced or rejected suite shutting down stays silent and cannot null out its
            // successor.
            if (webSocketSuiteHolder.compareAndSet(this, null)) {
                broadcastConnectivityChanged(false);
            }
        }
    }

}
