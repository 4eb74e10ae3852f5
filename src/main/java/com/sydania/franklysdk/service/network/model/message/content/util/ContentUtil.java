/*
 * Builds the three Content kinds a message can carry, each with a fixed tag and MIME type pair.
 * Image and sticker parts carry a URL and no value, while a text part carries its body as the
 * value.
 */
package com.sydania.franklysdk.service.network.model.message.content.util;

import com.sydania.franklysdk.service.network.model.message.content.Content;

public final class ContentUtil {

    /*
     * private
     */
    private ContentUtil() {
        // private constructor to prevent instantiation
    }

    /*
     * public
     */
    public static Content createImageContent(String urlString) {
        return new Content("image_url", "image/png", urlString, null);
    }

    public static Content createStickerContent(String urlString, String stickerName) {
        return new Content("sticker_url", "sticker/*", urlString, null, stickerName);
    }

    public static Content createTextContent(String body) {
        return new Content("body", "text/plain", null, body);
    }
}
