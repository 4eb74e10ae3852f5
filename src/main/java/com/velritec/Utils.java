package com.velritec;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for images, files and other apps.
 */
public class Utils {
    private static final String MEDIA_DIRECTORY = "Velritec";

    /**
     * Opens the store page of the package.
     */
    public static void openExternalApp(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app: the store's web page.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * Starts the app with the package name, or opens its store page when it isn't installed. The
     * package and the time are kept, so an image that app shares back soon after is tagged with it.
     */
    public static void externalAppPressed(Context context, String packageName) {
        SharedPreferences.Editor editor = context.getSharedPreferences("posting", Context.MODE_PRIVATE).edit();
        editor.putString("lastExternalAppPressed", packageName);
        editor.putLong("lastExternalAppPressedAt", System.currentTimeMillis());
        editor.commit();

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        } else {
            openExternalApp(context, packageName);
        }
    }

    /**
     * A new file in the public pictures folder, for the camera to write a photo to.
     */
    public static Uri getMediaStorageUri() {
        File directory = getMediaDirectory();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return Uri.fromFile(new File(directory, "IMG_" + timeStamp + ".jpg"));
    }

    /**
     * The image at the uri, scaled down to fit maxWidth x maxHeight and turned upright by its
     * EXIF orientation; null when it can't be decoded.
     */
    public static Bitmap getResizedCorrectlyOrientedImage(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int rotation = getExifRotation(context, uri);
        // Sideways images are fitted with their sides swapped.
        int fitWidth = (rotation == 90 || rotation == 270) ? maxHeight : maxWidth;
        int fitHeight = (rotation == 90 || rotation == 270) ? maxWidth : maxHeight;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= fitWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= fitHeight) {
            options.inSampleSize *= 2;
        }
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            return null;
        }

        float scale = Math.min(1f, Math.min((float) fitWidth / bitmap.getWidth(), (float) fitHeight / bitmap.getHeight()));
        if (scale == 1f && rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    private static int getExifRotation(Context context, Uri uri) {
        ExifInterface exif;
        try {
            if ("file".equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            } else if (android.os.Build.VERSION.SDK_INT >= 24) {
                InputStream in = context.getContentResolver().openInputStream(uri);
                try {
                    exif = new ExifInterface(in);
                } finally {
                    in.close();
                }
            } else {
                return 0;
            }
        } catch (IOException e) {
            return 0;
        }
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Saves the image as a JPEG in the public pictures folder (over the file of reuseUri when
     * given) and has it scanned into the gallery.
     */
    public static Uri storeBitmapToUri(Context context, Bitmap bitmap, Uri reuseUri) throws FileNotFoundException {
        File file;
        if (reuseUri != null) {
            file = new File(reuseUri.getPath());
        } else {
            file = new File(getMediaDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg");
        }
        writeJpeg(bitmap, file);
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return Uri.fromFile(file);
    }

    /**
     * Writes downloaded image bytes to a temporary file.
     */
    public static Uri storeTmpBitmapBytesToUri(Context context, byte[] bytes) throws IOException {
        File file = File.createTempFile("image", ".jpg", context.getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    /**
     * Writes the image as a JPEG to a temporary file.
     */
    public static Uri storeTmpBitmapToUri(Context context, Bitmap bitmap) throws IOException {
        File file = File.createTempFile("image", ".jpg", context.getCacheDir());
        writeJpeg(bitmap, file);
        return Uri.fromFile(file);
    }

    /**
     * The color as "#RRGGBB".
     */
    public static String convertColorToHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    private static File getMediaDirectory() {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MEDIA_DIRECTORY);
        directory.mkdirs();
        return directory;
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws FileNotFoundException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // Nothing to do here.
            }
        }
    }
}
