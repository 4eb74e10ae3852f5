/*
 * Checked IOException subtype the translators throw when reading or writing a packet fails; its
 * protected constructors limit creation to this package and to subclasses.
 */
package com.sydania.franklysdk.network.packet;

import java.io.IOException;

public class PacketTranslationException extends IOException {
    protected PacketTranslationException() {
    }

    protected PacketTranslationException(String detailMessage) {
        super(detailMessage);
    }

    protected PacketTranslationException(String message, Throwable cause) {
        super(message, cause);
    }

    protected PacketTranslationException(Throwable cause) {
        super(cause);
    }
}
