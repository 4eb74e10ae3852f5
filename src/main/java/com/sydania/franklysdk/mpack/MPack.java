/*
 * Converts between plain Java values and MessagePack bytes. encode walks a value recursively
 * through pack into an in-memory packer. A Decoder wraps one input stream, and each decode call
 * consumes exactly one top-level value, so calls must follow the order in which the values were
 * written. The typed readers decode a whole value first and then check its elements with cast,
 * turning library failures into IOException.
 */
package com.sydania.franklysdk.mpack;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessageFormat;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessageUnpacker;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MessagePack codec for the websocket frames. {@link #encode(Object)} writes one value, and a
 * {@link Decoder} reads a frame's values one after another. Values map to plain Java types: nil is
 * null, str is String, array is List and map is Map.
 */
public final class MPack {

    private MPack() {
    }

    /**
     * Encodes null, booleans, numbers, characters, text, byte arrays, arrays, lists and maps,
     * nested. Any other type throws IOException.
     */
    public static byte[] encode(Object value) throws IOException {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        pack(packer, value);
        packer.close();
        return packer.toByteArray();
    }

    private static void pack(MessageBufferPacker packer, Object value) throws IOException {
        if (value == null) {
            packer.packNil();
        } else if (value instanceof Boolean) {
            packer.packBoolean((Boolean) value);
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            // All four integer types go through packLong, which picks the smallest MessagePack
            // integer form for the value, so a Long 7 and a Byte 7 encode alike.
            packer.packLong(((Number) value).longValue());
        } else if (value instanceof Float) {
            packer.packFloat((Float) value);
        } else if (value instanceof Double) {
            packer.packDouble((Double) value);
        } else if (value instanceof Character || value instanceof CharSequence) {
            // A Character becomes a one-character string, so it decodes as String, not Character.
            packer.packString(value.toString());
        } else if (value instanceof byte[]) {
            // byte[] is tested before the general array case so that it becomes MessagePack
            // binary, not an array of integers.
            byte[] bytes = (byte[]) value;
            packer.packBinaryHeader(bytes.length);
            packer.writePayload(bytes);
        } else if (value.getClass().isArray()) {
            // Other arrays, primitive or object, are read element by element through reflection;
            // an int[] {1, 2} becomes a two-element array.
            int length = Array.getLength(value);
            packer.packArrayHeader(length);
            for (int i = 0; i < length; i++) {
                pack(packer, Array.get(value, i));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            packer.packArrayHeader(list.size());
            for (Object item : list) {
                pack(packer, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Entries are written in the map's iteration order. Keys may be any supported type,
            // though the Decoder turns them back into strings.
            packer.packMapHeader(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                pack(packer, entry.getKey());
                pack(packer, entry.getValue());
            }
        } else {
            // Anything else fails here, such as BigInteger, a Set or an arbitrary object, possibly
            // after part of the enclosing value was already packed.
            throw new IOException("Unsupported type : " + value.getClass());
        }
    }

    /**
     * Reads one value per call from the stream. Truncated data and values of the wrong type
     * throw IOException, so a bad frame never escapes as an unchecked exception.
     */
    public static class Decoder {
        /**
         * Every call shares this unpacker, so each read advances the same position in the stream.
         */
        private final MessageUnpacker unpacker;

        public Decoder(InputStream in) {
            this.unpacker = MessagePack.newDefaultUnpacker(in);
        }

        public int decodeInt() throws IOException {
            try {
                // unpackInt rejects both non-integer values and integers outside the int range
                // with a MessagePackException.
                return unpacker.unpackInt();
            } catch (MessagePackException e) {
                throw new IOException("Expected an int", e);
            }
        }

        public <T> List<T> decodeList(Class<T> itemClass) throws IOException {
            // The whole value is read first, so a wrong element type is reported only after the
            // array has been consumed from the stream.
            Object value = decode();
            if (!(value instanceof List)) {
                throw new IOException("Expected an array but found " + value);
            }
            List<T> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                // Null items pass cast, and any other item must be an instance of itemClass.
                // Integers that fit in an int decode as Integer, so Long.class fails for them.
                list.add(cast(itemClass, item));
            }
            return list;
        }

        public <K, V> Map<K, V> decodeMap(Class<K> keyClass, Class<V> valueClass) throws IOException {
            Object value = decode();
            if (!(value instanceof Map)) {
                throw new IOException("Expected a map but found " + value);
            }
            Map<K, V> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys come back from unpackValue as strings, so keyClass must accept String for
                // any entry to pass.
                map.put(cast(keyClass, entry.getKey()), cast(valueClass, entry.getValue()));
            }
            return map;
        }

        public Object decode() throws IOException {
            try {
                return unpackValue();
            } catch (MessagePackException e) {
                throw new IOException("Malformed MessagePack data", e);
            }
        }

        private Object unpackValue() throws IOException {
            MessageFormat format = unpacker.getNextFormat();
            switch (format.getValueType()) {
                case NIL:
                    unpacker.unpackNil();
                    return null;
                case BOOLEAN:
                    return unpacker.unpackBoolean();
                case INTEGER:
                    // UINT64 values stay Long even when small, so a uint64 5 decodes as Long while
                    // an int8 5 decodes as Integer.
                    if (format == MessageFormat.UINT64) {
                        // Above Long.MAX_VALUE this throws MessageIntegerOverflowException.
                        return unpacker.unpackLong();
                    }
                    long number = unpacker.unpackLong();
                    // Narrows to Integer when the value survives the round trip: 300 gives Integer
                    // and 5000000000 gives Long.
                    if (number == (int) number) {
                        return (int) number;
                    }
                    return number;
                case FLOAT:
                    // FLOAT32 decodes as Float and FLOAT64 as Double, matching how pack wrote
                    // them.
                    if (format == MessageFormat.FLOAT32) {
                        return unpacker.unpackFloat();
                    }
                    return unpacker.unpackDouble();
                case STRING:
                    return unpacker.unpackString();
                case BINARY:
                    // The header gives the byte count, and readPayload then reads exactly that
                    // many bytes.
                    return unpacker.readPayload(unpacker.unpackBinaryHeader());
                case ARRAY: {
                    int size = unpacker.unpackArrayHeader();
                    List<Object> list = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        // Elements are unpacked recursively, so nested arrays and maps come back
                        // as nested Lists and Maps.
                        list.add(unpackValue());
                    }
                    return list;
                }
                case MAP: {
                    int size = unpacker.unpackMapHeader();
                    Map<String, Object> map = new HashMap<>();
                    for (int i = 0; i < size; i++) {
                        Object key = unpackValue();
                        // Keys are stringified with String.valueOf, so 1 and "1" become the same
                        // key and the later entry replaces the earlier. A nil key becomes "null".
                        map.put(String.valueOf(key), unpackValue());
                    }
                    return map;
                }
                default:
                    // Reached for the EXTENSION value type, the only one not handled above.
                    throw new IOException("Unsupported MessagePack type : " + format);
            }
        }

        private static <T> T cast(Class<T> type, Object value) throws IOException {
            // Null is accepted for any type, since type.cast of null returns null.
            if (value != null && !type.isInstance(value)) {
                throw new IOException("Expected " + type.getSimpleName() + " but found " + value);
            }
            return type.cast(value);
        }
    }
}
