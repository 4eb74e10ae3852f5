/*
 * Encodes a RequestPacket into a MessagePack byte array and decodes a byte array back into a
 * ResponsePacket or SignalPacket. Each message is a run of MessagePack values in a fixed order: a
 * flags int, an optional seed, an optional id, the path list, the parameter map and the payload.
 * Encoding and decoding must keep this same order. The low two bits of the flags hold the
 * operation code, and two higher bits say whether a seed and an id follow. The seed written is
 * this translator's own, set through setSeed, and is shared by every request it encodes.
 */
package com.sydania.franklysdk.network.packet;

import com.sydania.franklysdk.mpack.MPack;
import com.sydania.franklysdk.network.packet.payload.Payload;
import com.sydania.franklysdk.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MessagePackPacketTranslator implements PacketTranslator<byte[], byte[]> {
    // =========================================================================
    private static final byte SEED_MASK         = 0x40;
    /**
     * ID_MASK (0x20) and SEED_MASK (0x40) sit above OPERATION_MASK's two low bits (0x03), so the
     * presence flags never overlap the operation code.
     */
    private static final byte ID_MASK           = 0x20;
    private static final byte OPERATION_MASK    = 0x03;

    // Request
    private static final int OP_READ            = 0x00;
    /**
     * Request codes use the same two-bit range as response and signal codes, so a value only has
     * meaning together with its direction: 0 is READ when sent but OK when received.
     */
    private static final int OP_CREATE          = 0x01;
    private static final int OP_UPDATE          = 0x02;
    private static final int OP_DELETE          = 0x03;

    // Response
    private static final int RP_OK              = 0x00;
    private static final int RP_ERROR           = 0x01;

    // Signal
    private static final int SG_PUSH            = 0x02;
    /**
     * On receipt, codes 0 and 1 are responses and 2 and 3 are signals, so each of the four masked
     * values maps to a type.
     */
    private static final int SG_DELETE          = 0x03;

    // =========================================================================
    private int seed = 0;

    /**
     * Maps a received operation code to a ResponsePacket.Type or a SignalPacket.Type, returned as
     * a plain Enum so that convertToPacket can pick the packet class from it; values outside 0 to
     * 3 throw.
     */
    public static Enum<?> fromOperationCode(int code) throws IllegalArgumentException {
        final Enum<?> packetType;
        switch (code) {
            case RP_OK:
                packetType = ResponsePacket.Type.OK;
                break;

            case RP_ERROR:
                packetType = ResponsePacket.Type.ERROR;
                break;

            case SG_PUSH:
                packetType = SignalPacket.Type.PUSH;
                break;

            case SG_DELETE:
                packetType = SignalPacket.Type.DELETE;
                break;

            default:
                throw new IllegalArgumentException("Invalid operation code : " + code);
        }

        return packetType;
    }

    /**
     * Sending direction: turns a request type into its two-bit code; a null type fails in the
     * switch before any default case is reached.
     */
    static int toOperationCode(RequestPacket.Type type) throws IllegalArgumentException {
        final int op;
        switch (type) {
            case READ:
               op = OP_READ;
               break;

            case CREATE:
                op = OP_CREATE;
                break;

            case UPDATE:
                op = OP_UPDATE;
                break;

            case DELETE:
                op = OP_DELETE;
                break;

            default:
                throw new IllegalArgumentException("Unsupported packet type : " + type);

        }

        return op;
    }

    // =========================================================================
    public MessagePackPacketTranslator() {
        // empty
    }

    @Override
    public byte[] convertFromPacket(RequestPacket packet) throws PacketTranslationException, IllegalArgumentException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // A zero seed or id counts as absent: it is not written and its flag stays clear. The
        // decoder gives 0 back when the flag is clear, so a zero value survives the round trip.
        final boolean seedContained = seed != 0;
        final boolean idContained = packet.getId() != 0;

        // Write the operation flags
        final int operationCode = toOperationCode(packet.getType());
        // Example: a CREATE (1) with both a seed and an id gives 0x01 | 0x40 | 0x20 = 0x61 (97);
        // with neither, the flags are just 0x01.
        final int flags = operationCode | (seedContained ? SEED_MASK : 0x00) | (idContained ? ID_MASK : 0x00);

        final Map<String, Object> parameters = packet.getParameters();
        final Payload payload = packet.getPayload();

        // The path, parameter and payload slots are always written, so the decoder can read them
        // without checking flags; null parameters become an empty map.
        try {
            // Flags
            baos.write(MPack.encode(flags));

            // Seed if not empty
            if (seedContained) {
                // The seed comes from setSeed, not from packet.getSeed().
                baos.write(MPack.encode(seed));
            }

            // Id if not empty
            if (idContained) {
                baos.write(MPack.encode(packet.getId()));
            }

            // Path
            baos.write(MPack.encode(packet.getPath()));

            // Params
            baos.write(MPack.encode(parameters != null ? parameters : Collections.emptyMap()));

            // Payload
            baos.write(MPack.encode(payload != null ? payload.getNormalized() : null));

            if (payload != null) {
                LogUtils.d(MessagePackPacketTranslator.class, "payload=" + payload.getNormalized());
            }
        } catch (IOException e) {
            // Any write failure becomes a checked PacketTranslationException, with the cause kept.
            throw new PacketTranslationException("failed to convert RequestPacket to MessagePack", e);
        }

        return baos.toByteArray();
    }

    @Override
    public ReceivedPacket convertToPacket(byte[] data) throws PacketTranslationException, IllegalArgumentException {
        // The decoder reads values one after another from the array, so each read below depends on
        // every earlier read having consumed its field.
        final MPack.Decoder decoder = new MPack.Decoder(new ByteArrayInputStream(data));

        try {
            // Flags
            final int flags = decoder.decodeInt();

            // Get the operation code and fetch the type
            final int operationCode = flags & OPERATION_MASK;
            // Masking limits the code to 0 to 3; for example, flags 0x62 give 2, which is a PUSH
            // signal with the id bit set.
            final Enum<?> type = fromOperationCode(operationCode);

            // Seed if present
            int seed = 0;
            // The seed and id are read only when their bits are set, in seed-then-id order;
            // otherwise they stay 0.
            if ((flags & SEED_MASK) != 0) {
                seed = decoder.decodeInt();
            }

            // Packet id
            int id = 0;
            if ((flags & ID_MASK) != 0) {
                id = decoder.decodeInt();
            }

            // Path
            final List<String> path = decoder.decodeList(String.class);

            // Parameters
            final Map<String, Object> parameters = decoder.decodeMap(String.class, Object.class);

            // Payload
            final Object rawPayload = decoder.decode();
            final Payload payload = Payload.fromObject(rawPayload);

            final ReceivedPacket packet;
            // The enum's class decides the packet class; both carry the same seed, id, path,
            // parameters and payload.
            if (type instanceof ResponsePacket.Type) {
                packet = new ResponsePacket((ResponsePacket.Type) type, seed, id, path, parameters, payload);
            } else if (type instanceof SignalPacket.Type) {
                packet = new SignalPacket((SignalPacket.Type) type, seed, id, path, parameters, payload);
            } else {
                throw new IllegalArgumentException("Unsupported operation type : " + type);
            }

            return packet;
        } catch (IOException e) {
            throw new PacketTranslationException("failed to convert MessagePack to ReceivedPacket", e);
        }
    }

    /**
     * Affects only later convertFromPacket calls; setting 0 leaves the seed out of the message.
     */
    public void setSeed(int seed) {
        this.seed = seed;
    }
}
