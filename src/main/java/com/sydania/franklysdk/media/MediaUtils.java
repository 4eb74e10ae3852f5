/*
 * Launches the system screen for picking or capturing an image, with the result delivered to
 * whatever Activity or Fragment is passed as owner. Each public entry point builds an intent and
 * hands it to one dispatcher that calls the owner's own startActivityForResult, so the result
 * reaches that owner's onActivityResult under the given request code.
 */
package com.sydania.franklysdk.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

public class MediaUtils {

    /**
     * The title is shown only on the pre-KitKat chooser; on KitKat and later the document picker
     * ignores it.
     */
    public static void startPickImage(final Object owner, final int requestCode, final CharSequence title) {
        final Intent intent = createPickImageIntent(title);
        startActivityForResult(owner, intent, requestCode);
    }

    /**
     * Checks Activity, then support Fragment, then platform Fragment; any other owner, null
     * included, throws IllegalArgumentException. The API check short-circuits first, so the
     * platform Fragment class is referenced only on Honeycomb or later.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void startActivityForResult(Object owner, Intent intent, int requestCode) {
        if (owner instanceof Activity) {
            ((Activity) owner).startActivityForResult(intent, requestCode);
            return;
        }
        if (owner instanceof Fragment) {
            ((Fragment) owner).startActivityForResult(intent, requestCode);
            return;
        }
        if (hasHoneycomb() && owner instanceof android.app.Fragment) {
            ((android.app.Fragment) owner).startActivityForResult(intent, requestCode);
            return;
        }
        throw new IllegalArgumentException("owner should be Activity or Fragment");
    }

    private static Intent createPickImageIntent(CharSequence title) {
        final Intent intent;
        // KitKat and later use the storage document picker, limited to openable images; older
        // versions fall back to a GET_CONTENT chooser titled with the given text.
        if (hasKitkat()) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            final Intent pickFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
            pickFromGallery.setType("image/*");
            intent = Intent.createChooser(pickFromGallery, title);
        }
        return intent;
    }

    /**
     * Returns the dialog unshown, so the caller must call show(). Both choices use the same
     * requestCode, so the result handler cannot tell a picked image from a taken one by code.
     */
    public static Dialog showGettingImageDialog(
            final Context context, final Object owner, final int requestCode, final CharSequence title) {
        final CharSequence[] items = {"Pick Image", "Take Picture"};
        final DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        startPickImage(owner, requestCode, title);
                        break;
                    case 1:
                        startTakePicture(owner, requestCode);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        };
        return new AlertDialog.Builder(context).setCancelable(true).setTitle(title).setItems(items, onItemClickListener).create();
    }

    public static void startTakePicture(final Object owner, final int requestCode) {
        final Intent intent = createTakePictureIntent();
        startActivityForResult(owner, intent, requestCode);
    }

    private static Intent createTakePictureIntent() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    private static boolean canStartIntent(PackageManager packageManager, Intent intent) {
        return intent.resolveActivity(packageManager) != null;
    }

    private static boolean hasKitkat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    private static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

}
