package com.sydania.franklysdk.network.packet;

import org.junit.Test;

import static org.junit.Assert.fail;

public class MessagePackPacketTranslatorTest {

    /**
     * Frames that don't decode (empty, a flagged id missing, a path that holds a number, a map cut
     * short, a byte MessagePack never uses) are translation errors, which WebSocketSuite logs and
     * drops, never unchecked exceptions that would end the socket's reader thread.
     */
    @Test
    public void badFramesAreTranslationErrors() {
        byte[][] frames = {
                {},
                {0x20},
                {0x00, (byte) 0x91, 0x01, (byte) 0x80, (byte) 0xc0},
                {0x00, (byte) 0x90, (byte) 0x81, (byte) 0xa1, 'a'},
                {(byte) 0xc1},
        };
        for (byte[] frame : frames) {
            try {
                new MessagePackPacketTranslator().convertToPacket(frame);
                fail("decoded a bad frame");
            } catch (PacketTranslationException expected) {
            }
        }
    }
}
