package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the image editor SDK's editor screen: it returns the image it got, unedited, as a
 * new file in the output format (RESULT_CANCELED when the image can't be read).
 */
public class FeatherActivity extends Activity {
    /**
     * Finishes inside onCreate without showing any screen, whereas the SDK's editor lets the user
     * edit before returning.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                    getIntent().getStringExtra(AviaryIntent.EXTRA_OUTPUT_FORMAT));
            Bitmap image;
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            try {
                image = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (image == null) {
                throw new IOException("not an image: " + getIntent().getData());
            }
            File output = File.createTempFile("edited", "." + format.name().toLowerCase(), getCacheDir());
            FileOutputStream out = new FileOutputStream(output);
            try {
                image.compress(format, 92, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
