/*
 * Wraps one OkHttp WebSocket connection that exchanges MessagePack binary frames and matches
 * responses to requests by packet id. The constructor starts connecting at once, and listener
 * callbacks move status from CONNECTING to CONNECTED or CLOSED. send registers a SynchronousQueue
 * under a fresh id, writes the frame and blocks until onResponse or shutdown hands it a packet or
 * an exception, or until the timeout. Signal packets and connection events go to abstract hooks
 * that a subclass implements.
 */
package com.sydania.franklysdk.network.impl;

import com.sydania.franklysdk.network.ServerConfig;
import com.sydania.franklysdk.network.packet.MessagePackPacketTranslator;
import com.sydania.franklysdk.network.packet.PacketTranslationException;
import com.sydania.franklysdk.network.packet.ReceivedPacket;
import com.sydania.franklysdk.network.packet.RequestPacket;
import com.sydania.franklysdk.network.packet.ResponsePacket;
import com.sydania.franklysdk.network.packet.SignalPacket;
import com.sydania.franklysdk.util.LogUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSource;

abstract class WebSocketSuite {
    private WebSocket webSocket;
    private final IdGenerator idGenerator = new IdGenerator();
    private final MessagePackPacketTranslator messagePackPacketTranslator = new MessagePackPacketTranslator();

    /**
     * Maps each in-flight packet id to the queue its sending thread waits on; an entry lives only
     * from registration until send returns.
     */
    private final ConcurrentMap<Integer, SynchronousQueue<Object>> waitingRequests = new ConcurrentHashMap<>();

    /** Normal closure; okhttp-ws accepts only codes in [1000, 5000). */
    public static final int CODE_SHUTDOWN = 1000;
    /** How long a send waits for its response, and the listener to hand one over. */
    private static final long RESPONSE_TIMEOUT_MILLIS = 5000;
    private Status status;

    WebSocketSuite(URL url, int seed) {
        messagePackPacketTranslator.setSeed(seed);

        status = Status.CONNECTING;

        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(ServerConfig.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

        Request request = new Request.Builder()
                .url(url)
                .build();

        WebSocketCall call = WebSocketCall.create(httpClient, request);
        call.enqueue(this.listener);

        // The executor accepts no new tasks after this but still runs the call already handed to
        // it, so this client serves only this one connection.
        httpClient.getDispatcher().getExecutorService().shutdown();
    }

    public ResponsePacket send(RequestPacket requestPacket) throws IOException {
        // Ids come from a counter per suite, so they are unique only within this connection; the
        // first send uses 2.
        int packetId = idGenerator.next();
        try {
            requestPacket.setId(packetId);

            SynchronousQueue<Object> responsePacketHolder = new SynchronousQueue<>();

            byte[] bytes = messagePackPacketTranslator.convertFromPacket(requestPacket);
            Buffer payload = new Buffer().write(bytes);

            // The queue is registered before the frame is written so that a response arriving
            // quickly still finds its waiter.
            waitingRequests.put(packetId, responsePacketHolder);

            webSocket.sendMessage(WebSocket.PayloadType.BINARY, payload);

            // A SynchronousQueue holds nothing: the listener's offer succeeds only while this poll
            // waits, so a result arriving after the 5000 ms timeout is not left behind.
            Object received = responsePacketHolder.poll(RESPONSE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (received instanceof ResponsePacket) {
                return (ResponsePacket)received;
            } else if (received instanceof Exception) {
                throw new IOException((Exception)received);
            } else if (received == null) {
                // SocketTimeoutException is an IOException, so it leaves through the first catch
                // unchanged; any other exception is wrapped in an IOException.
                throw new SocketTimeoutException("No response to packet " + packetId + " within 5 seconds");
            } else {
                throw new IllegalArgumentException("Illegal class type : " + received.getClass());
            }

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // Removing the entry in every outcome keeps a late response or shutdown from offering
            // to a queue that no thread polls.
            waitingRequests.remove(packetId);
        }
    }

    public void shutdown(Exception reason) {
        // Each waiting send gets the reason, with up to one second per queue for its thread to
        // take it; a sender not polling at that moment misses it and ends by timeout instead.
        for (SynchronousQueue<Object> responseHolder : waitingRequests.values()) {
            try {
                responseHolder.offer(reason, 1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The status check keeps a later call, such as onClose after a forced shutdown, from
        // closing the socket again or calling onShutdown a second time.
        if (status != Status.CLOSED) {
            status = Status.CLOSED;

            closeQuietly(webSocket, CODE_SHUTDOWN, "shutdown");
            onShutdown(reason);
        }
    }

    private static void closeQuietly(WebSocket webSocket, int code, String reason) {
        if (webSocket != null) {
            try {
                webSocket.close(code, reason);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public Status getStatus() {
        return status;
    }

    public boolean isConnected() {
        return status == Status.CONNECTED;
    }

    public boolean isClosed() {
        return status == Status.CLOSED;
    }

    /**
     * Callbacks run on OkHttp's threads, not the caller's; onOpen stores the socket that send
     * writes to.
     */
    final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            LogUtils.d(WebSocketSuite.class, "onOpen");
            WebSocketSuite.this.webSocket = webSocket;

            status = Status.CONNECTED;

            onConnect();
        }

        @Override
        public void onFailure(IOException e, Response response) {
            LogUtils.e(WebSocketSuite.class, "onFailure: " + e, e);
            shutdown(e);
        }

        @Override
        public void onMessage(BufferedSource payload, WebSocket.PayloadType type)
                throws IOException {
            if (type == WebSocket.PayloadType.BINARY) {
                try {
                    byte[] data = payload.readByteArray();
                    ReceivedPacket receivedPacket = messagePackPacketTranslator.convertToPacket(data);

                    LogUtils.d(WebSocketSuite.class, "onMessage(bin:msgPack): packet=" + receivedPacket);
                    if (receivedPacket instanceof ResponsePacket) {
                        ResponsePacket responsePacket = (ResponsePacket)receivedPacket;
                        onResponse(responsePacket);
                    } else if (receivedPacket instanceof SignalPacket) {
                        SignalPacket signalPacket = (SignalPacket) receivedPacket;
                        onSignal(signalPacket);
                    } else {
                        // unknown packet type
                        throw new IllegalArgumentException("Unexpected packet type: " + receivedPacket);
                    }

                } catch (PacketTranslationException e) {
                    // An undecodable frame is only logged, so a send waiting for it ends by
                    // timeout.
                    LogUtils.e(WebSocketSuite.class, "Failed to translate packet", e);
                } finally {
                    payload.close();
                }

            } else {
                LogUtils.d(WebSocketSuite.class, "onMessage(" + type + "): payload=" + payload);
                payload.close();
            }
        }

        @Override
        public void onPong(Buffer payload) {
            LogUtils.d(WebSocketSuite.class, "onPong: payload=" + payload);
            payload.close();
        }

        @Override
        public void onClose(int code, String reason) {
            LogUtils.d(WebSocketSuite.class, "onClose: code=" + code + ", reason=" + reason);
            // A close from the server fails pending sends with an IOException naming the close
            // reason.
            shutdown(new IOException("connection closed by " + reason));
        }
    };

    public abstract void onConnect();
    public abstract void onSignal(SignalPacket signalPacket);
    public abstract void onShutdown(Exception reason);

    public void onResponse(ResponsePacket responsePacket) {
        int packetId = responsePacket.getId();
        // A response whose sender has already timed out finds no queue and is dropped.
        SynchronousQueue<Object> queue = waitingRequests.get(packetId);
        if (queue != null) {
            try {
                // This blocks the listener thread until the waiting send takes the packet, at most as
                // long as that send waits, so a send that has just timed out cannot hold it forever.
                queue.offer(responsePacket, RESPONSE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LogUtils.d(WebSocketSuite.class, "Failed to pass result by interrupt: packetId=" + packetId);
            }
        }
    }

    public enum Status {
        CONNECTING,
        CONNECTED,
        CLOSED;
    }

    static class IdGenerator {
        int current = 1;

        synchronized void reset() {
            current = 1;
        }

        /**
         * Increments before returning: from 1 the first id is 2, and after Integer.MAX_VALUE the
         * increment wraps negative, so the counter resets and returns 1; ids are never zero or
         * negative.
         */
        public synchronized int next() {
            current++;
            if (current <= 0) {
                reset();
            }
            return current;
        }
    }
}
