/*
 * Background task that uploads an image taken from an `Intent`. It reserves an upload target for
 * the given category and type, then streams either the content at the intent's data URI or a PNG
 * made from a `Bitmap` extra. It returns the reserved URI when the upload succeeds and null
 * otherwise.
 */
package com.sydania.franklysdk.os;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.network.UploadUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class UploadAsyncTask extends FranklyAsyncTask<String> {

    private final String category;
    private final Intent data;
    private final String type;

    public UploadAsyncTask(final Context context, final Intent data, final String category, final String type) {
        super(context);
        this.data = data;
        this.category = category;
        this.type = type;
    }

    @Override
    protected String doProcess() throws Exception {
        final Authenticator authenticator = Authenticator.getInstance(getContext());
        final String token = authenticator.getToken();
        // The reserved URI is both the upload destination and the task's result, so it is fetched
        // before any data is read.
        final String uri = UploadUtils.reserve(getContext(), category, type, token);

        final InputStream in = openInputStream();
        boolean ok = false;
        try {
            ok = UploadUtils.upload(in, uri, token);
        } finally {
            // Runs even when the upload throws, so the content stream or byte stream is released
            // on every path.
            in.close();
        }
        return ok ? uri : null;
    }

    private InputStream openInputStream() throws FileNotFoundException {
        final InputStream in;
        final Uri uri = data.getData();
        if (uri != null) {
            final ContentResolver cr = getContext().getContentResolver();
            // Open the image input stream.
            in = cr.openInputStream(uri);
        } else {
            // Without a data URI the image must be a `Bitmap` stored in the extras under "data";
            // if it is missing, this cast or the compress call fails.
            final Bitmap bitmap = (Bitmap) data.getExtras().get("data");

            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole bitmap is encoded into memory first, so peak memory use is about the size
            // of the PNG plus the bitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, bos);
            final byte[] bitmapData = bos.toByteArray();

            in = new ByteArrayInputStream(bitmapData);
        }
        return in;
    }

}
