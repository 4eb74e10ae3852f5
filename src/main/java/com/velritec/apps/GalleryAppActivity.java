/*
 * Lets the user pick an image from the device's external media store and passes the returned
 * content URI to PostingActivity. A successful post finishes with RESULT_OK, a cancelled post
 * reopens the picker, and cancelling the picker finishes with RESULT_CANCELED.
 */
package com.velritec.apps;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.velritec.PostingActivity;
import com.velritec.flurry.FlurryUtil;

public class GalleryAppActivity extends AppActivity {

    private static final int ACTION_PICK_PHOTO = 100;
    private static final int ACTION_REQUEST_POST = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker is opened on the first onCreate only; after recreation its result still comes back.
        if (savedInstanceState == null) {
            showGallery();
        }
    }

    private void showGallery() {
        // ACTION_PICK on the external images URI asks an installed gallery app to return one image
        // URI as the result's data.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, ACTION_PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case ACTION_PICK_PHOTO:
                if (resultCode == RESULT_OK) {
                    FlurryUtil.sendEventWithParams("RootView:Post", "Type", "Gallery");
                    Intent intent = new Intent(this, PostingActivity.class);
                    // The picked URI is passed on as is; no copy of the image is made here.
                    intent.setData(imageReturnedIntent.getData());
                    intent.putExtra("appName", "Gallery");
                    startActivityForResult(intent, ACTION_REQUEST_POST);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case ACTION_REQUEST_POST:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Going back from posting returns to a new pick, not to the previous image.
                    showGallery();
                }
                break;
        }
    }

}
