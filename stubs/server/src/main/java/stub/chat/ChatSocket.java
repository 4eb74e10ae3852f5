package stub.chat;

import io.undertow.Handlers;
import io.undertow.server.HttpHandler;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.xnio.IoUtils;
import org.xnio.Pooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The chat service's WebSocket on {@code /?token=&seed=}: one binary MessagePack frame a message,
 * {@code flags [seed] [id] path params payload}. Requests (op 0-3 = GET, POST, PUT, DELETE) get a
 * response with the same id (op 0 OK, 1 ERROR with {status, error}); signals go out as op 2 (PUSH)
 * or 3 (DELETE) without an id. Frames that don't decode are dropped.
 */
final class ChatSocket implements ChatApi.Signals {
    private static final int SEED = 0x40, ID = 0x20, OP = 0x03;
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};

    private final ChatApi api;
    private final Map<WebSocketChannel, Long> sockets = new ConcurrentHashMap<>();

    ChatSocket(ChatApi api) {
        this.api = api;
        // as a live server does: a ping every few seconds keeps quiet connections open (clients time out reads)
        Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "chat-ping");
            thread.setDaemon(true);
            return thread;
        }).scheduleAtFixedRate(() -> sockets.keySet().forEach(
                channel -> WebSockets.sendPing(ByteBuffer.allocate(0), channel, null)), 5, 5, TimeUnit.SECONDS);
    }

    /** Refuses the upgrade with 401 unless token and seed name a session. */
    HttpHandler handler() {
        WebSocketProtocolHandshakeHandler upgrade = Handlers.websocket(this::onConnect);
        return exchange -> {
            if (api.session(ChatServer.query(exchange, "token"), ChatServer.query(exchange, "seed")) == null) {
                exchange.setStatusCode(401);
                exchange.endExchange();
                return;
            }
            upgrade.handleRequest(exchange);
        };
    }

    private void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        Map<String, List<String>> query = exchange.getRequestParameters();
        ChatApi.Session session = api.session(first(query.get("token")), first(query.get("seed")));
        if (session == null) {
            WebSockets.sendClose(1008, "unauthorized", channel, null);
            return;
        }
        sockets.put(channel, session.userId);
        channel.addCloseTask(sockets::remove);
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullBinaryMessage(WebSocketChannel ch, BufferedBinaryMessage message) {
                Pooled<ByteBuffer[]> data = message.getData();
                try {
                    ByteBuffer merged = WebSockets.mergeBuffers(data.getResource());
                    byte[] bytes = new byte[merged.remaining()];
                    merged.get(bytes);
                    onFrame(ch, session, bytes);
                } finally {
                    data.free();
                }
            }
        });
        channel.resumeReceives();
    }

    private void onFrame(WebSocketChannel channel, ChatApi.Session session, byte[] bytes) {
        int id = 0;
        try (MessageUnpacker in = MessagePack.newDefaultUnpacker(bytes)) {
            int flags = in.unpackInt();
            if ((flags & SEED) != 0) in.unpackInt();
            if ((flags & ID) != 0) id = in.unpackInt();
            List<String> path = new ArrayList<>();
            for (Object segment : (List<?>) read(in)) path.add((String) segment);
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) read(in)).entrySet()) {
                params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            Object payload = read(in);
            ChatApi.Reply reply = api.handle(session, METHODS[flags & OP], path, params, payload);
            if (reply.error == null) {
                send(channel, 0, id, Collections.emptyList(), reply.body);
            } else {
                Map<String, Object> error = new HashMap<>();
                error.put("status", reply.status);
                error.put("error", reply.error);
                send(channel, 1, id, Collections.emptyList(), error);
            }
        } catch (Exception e) {
            System.err.println("chat: dropped a bad frame: " + e);
        }
    }

    @Override
    public void send(Predicate<Long> toUser, int op, List<String> path, Function<Long, Object> payloadFor) {
        sockets.forEach((channel, userId) -> {
            if (toUser.test(userId)) send(channel, op, 0, path, payloadFor.apply(userId));
        });
    }

    /** Test hook: ends every connection without a close frame, as a lost network does. */
    void dropAll() {
        sockets.keySet().forEach(IoUtils::safeClose);
    }

    @Override
    public boolean isOnline(long userId) {
        return sockets.containsValue(userId);
    }

    private static void send(WebSocketChannel channel, int op, int id, List<String> path, Object payload) {
        try (MessageBufferPacker out = MessagePack.newDefaultBufferPacker()) {
            out.packInt(op | (id != 0 ? ID : 0));
            if (id != 0) out.packInt(id);
            write(out, path);
            write(out, Collections.emptyMap());
            write(out, payload);
            WebSockets.sendBinary(ByteBuffer.wrap(out.toByteArray()), channel, null);
        } catch (IOException e) {
            System.err.println("chat: failed to send a frame: " + e);
        }
    }

    private static void write(MessageBufferPacker out, Object value) throws IOException {
        if (value == null) {
            out.packNil();
        } else if (value instanceof Boolean) {
            out.packBoolean((Boolean) value);
        } else if (value instanceof Double || value instanceof Float) {
            out.packDouble(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            out.packLong(((Number) value).longValue());
        } else if (value instanceof List) {
            out.packArrayHeader(((List<?>) value).size());
            for (Object item : (List<?>) value) write(out, item);
        } else if (value instanceof Map) {
            out.packMapHeader(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.packString(String.valueOf(e.getKey()));
                write(out, e.getValue());
            }
        } else {
            out.packString(value.toString());
        }
    }

    private static Object read(MessageUnpacker in) throws IOException {
        MessageFormat format = in.getNextFormat();
        switch (format.getValueType()) {
            case NIL:
                in.unpackNil();
                return null;
            case BOOLEAN:
                return in.unpackBoolean();
            case INTEGER:
                return in.unpackLong();
            case FLOAT:
                return in.unpackDouble();
            case STRING:
                return in.unpackString();
            case ARRAY: {
                int size = in.unpackArrayHeader();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(read(in));
                return list;
            }
            case MAP: {
                int size = in.unpackMapHeader();
                Map<String, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) map.put(String.valueOf(read(in)), read(in));
                return map;
            }
            default:
                throw new IOException("unsupported value " + format);
        }
    }

    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
