/*
 * Takes a photo with the system camera into a prepared file, then hands that file to
 * PostingActivity. A successful post finishes with RESULT_OK. A cancelled post reopens the camera,
 * and a cancelled camera finishes with RESULT_CANCELED.
 */
package com.velritec.apps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.velritec.PostingActivity;
import com.velritec.Utils;
import com.velritec.flurry.FlurryUtil;

public class CameraAppActivity extends AppActivity {
    private static final int ACTION_TAKE_PHOTO = 100;
    private static final int ACTION_REQUEST_POST = 101;
    /**
     * File the camera writes to; saved across recreation so the result handler can still pass it
     * to PostingActivity.
     */
    private Uri takePhotoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // The camera opens only on first creation; after recreation its pending result arrives
            // in onActivityResult.
            showCamera();
        } else {
            takePhotoUri = savedInstanceState.getParcelable("takePhotoUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("takePhotoUri", takePhotoUri);
        super.onSaveInstanceState(outState);
    }

    private void showCamera() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Each call gets a new output URI, so retaking after a cancelled post writes to a new
        // location.
        takePhotoUri = Utils.getMediaStorageUri();

        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);

        startActivityForResult(takePhotoIntent, ACTION_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case ACTION_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    FlurryUtil.sendEvent("Camera:PhotoSelected");
                    FlurryUtil.sendEventWithParams("RootView:Post", "Type", "Camera");
                    Intent intent = new Intent(this, PostingActivity.class);
                    // The camera's result intent is not read; the picture is already in
                    // takePhotoUri.
                    intent.setData(takePhotoUri);
                    intent.putExtra("appName", "Camera");
                    startActivityForResult(intent, ACTION_REQUEST_POST);
                } else {
                    FlurryUtil.sendEvent("Camera:Cancelled");
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case ACTION_REQUEST_POST:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A cancelled post starts over with a new photo instead of leaving this screen
                    // empty.
                    showCamera();
                }
                break;
        }
    }

}
