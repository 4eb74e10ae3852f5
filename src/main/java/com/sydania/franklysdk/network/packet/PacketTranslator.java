package com.sydania.franklysdk.network.packet;

/**
 * F is the incoming wire type and T the outgoing one. Only requests go out, and only received
 * packets come in.
 */
public interface PacketTranslator<F, T> {
    // from sdk to api
    T convertFromPacket(final RequestPacket packet) throws PacketTranslationException;

    // from api to sdk
    ReceivedPacket convertToPacket(final F data) throws PacketTranslationException;
}
