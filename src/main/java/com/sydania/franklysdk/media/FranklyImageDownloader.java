package com.sydania.franklysdk.media;

import android.content.Context;

import com.squareup.picasso.OkHttpDownloader;

/**
 * Picasso downloader for the SDK's images (avatars, featured images, stickers and image
 * messages), fetched over OkHttp with a disk cache in the app's cache directory.
 */
public class FranklyImageDownloader extends OkHttpDownloader {

    public FranklyImageDownloader(Context context) {
        super(context);
    }
}
