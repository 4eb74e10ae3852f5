/*
 * Stores thumbnails as PNG files named by guid in a subfolder of the app cache directory, and
 * reads them back rotated to a given orientation. has checks a file's freshness against a caller's
 * timestamp, put writes the file, and get decodes it and then rotates it through fixOrientation. A
 * file that fails to decode is deleted, so the next has call reports a miss.
 */
package com.velritec.docomo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class ThumbnailDiskCache {
    private static final String CACHE_PATH = "/docomo_thumbs/";
    private final String cacheDir;

    public ThumbnailDiskCache(Context context) {
        // CACHE_PATH begins and ends with a slash, so getFilePath can append the guid directly;
        // put instead joins cacheDir and guid through File.
        cacheDir = context.getCacheDir().getAbsolutePath() + CACHE_PATH;
        new File(cacheDir).mkdirs();
    }

    public boolean has(String guid, long modified) {
        File file = new File(getFilePath(guid));
        // File.lastModified is in milliseconds since the epoch, so modified must use the same
        // unit; an equal timestamp counts as stale.
        return file.exists() && file.lastModified() > modified;
    }

    public Bitmap get(String guid, int orientation) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, with dithering to soften
        // banding.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inDither = true;
        Bitmap bitmap = BitmapFactory.decodeFile(getFilePath(guid), opts);
        if (bitmap == null) {
            delete(getFilePath(guid));
            return null;
        }
        bitmap = fixOrientation(bitmap, orientation);
        if (bitmap == null) {
            delete(getFilePath(guid));
        }
        return bitmap;
    }

    public static Bitmap fixOrientation(Bitmap bitmap, int orientation) {
        if (orientation != 0) {
            Matrix mat = new Matrix();
            // For example, orientation 90 turns a 160x120 bitmap into a 120x160 one.
            mat.postRotate(orientation);
            Bitmap orientedThumbnail = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), mat, false);
            // createBitmap can hand back the same instance, which must not be recycled because it
            // is the one returned.
            if (orientedThumbnail != bitmap) {
                bitmap.recycle();
            }
            bitmap = orientedThumbnail;
        }
        return bitmap;
    }

    public void put(String guid, Bitmap thumbnail) {
        BufferedOutputStream ostream = null;
        try {
            File file = new File(cacheDir, guid);
            ostream = new BufferedOutputStream(new FileOutputStream(file), 2*1024);
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, ostream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (ostream != null) {
                try { ostream.flush(); ostream.close(); } catch (IOException e) {}
            }
        }
    }

    private void delete(String filePath) {
        File file = new File(filePath);
        file.delete();
    }

    private String getFilePath(String guid) {
        return cacheDir + guid;
    }
}
