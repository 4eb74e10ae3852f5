/*
 * Runs the photo-editor flow: an instructions screen, then source selection through
 * SherpaActivity, the Aviary editor, and PostingActivity. Each step is started for a result, and
 * onActivityResult chains the next step or goes back a step. Once a post succeeds, the activity
 * finishes with RESULT_OK. The instructions screen returns here through onNewIntent. inputUri
 * holds the image being worked on, and hasChanges() treats a non-null inputUri as unsaved work.
 * The SherpaResult is cleaned up when the activity is destroyed.
 */
package com.velritec.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.velritec.PostingActivity;
import com.velritec.SherpaActivity;
import com.velritec.flurry.FlurryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AviaryAppActivity extends AppActivity {

    /**
     * showInstructions starts the editor with request code 1, which none of these cases matches,
     * so that result is ignored.
     */
    private static final int ACTION_REQUEST_FEATHER = 101;
    private static final int ACTION_SHERPA = 100;
    private static final String showSherpaKey = "showSherpa";

    /**
     * The source's state from the last successful pick; it is sent back to SherpaActivity so the
     * same source reopens.
     */
    private Bundle sherpaState;
    private SherpaActivity.SherpaResult sherpaResult;
    private Uri inputUri;

    private static final int ACTION_REQUEST_POST = 102;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start the CDS service
        Intent initIntent = AviaryIntent.createCdsInitIntent(getBaseContext());
        startService(initIntent);

        // The first creation shows the instructions. After recreation only inputUri and
        // sherpaState come back, and sherpaResult stays null.
        if (savedInstanceState == null) {
            showInstructions();
        } else {
            inputUri = savedInstanceState.getParcelable("inputUri");
            sherpaState = savedInstanceState.getBundle("sherpaState");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("sherpaState", sherpaState);
        outState.putParcelable("inputUri", inputUri);
    }

    private void startSherpa() {
        Intent sherpaIntent = new Intent(this, SherpaActivity.class);
        sherpaIntent.putExtra("sherpaState", sherpaState);
        startActivityForResult(sherpaIntent, ACTION_SHERPA);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // "showSherpa" true comes from the instructions' start button and moves on to picking a
        // photo. False comes from Back on the instructions and ends the flow as cancelled.
        if (intent.getBooleanExtra(showSherpaKey, false)) {
            this.activityWithChanges = getTitle().toString();
            startSherpa();
        } else {
            this.activityWithChanges = null;
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void showInstructions() {
        // The editor opens first and the instructions go on top of it. With no inputUri yet, the
        // editor opens the placeholder image.
        startActivityForResult(getAviaryIntent(), 1);
        startActivity(new Intent(this, AviaryInstructionsActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case ACTION_SHERPA:
                if (resultCode == RESULT_OK) {
                    sherpaState = imageReturnedIntent.getBundleExtra("sherpaState");
                    sherpaResult = imageReturnedIntent.getParcelableExtra("sherpaResult");
                    // The picked image becomes the editor's input and marks the flow as changed.
                    inputUri = sherpaResult.uri;
                    setHasChanges(true);
                    startAviary();
                } else {
                    setHasChanges(false);
                    sherpaState = null;
                    // Cancelling the picker forgets the saved source state and goes back to the
                    // instructions.
                    showInstructions();
                }
                break;

            case ACTION_REQUEST_FEATHER:
                // Set to true first; the cancel branch then clears inputUri, so hasChanges()
                // returns false there.
                setHasChanges(true);
                if (resultCode == RESULT_OK) {
                    inputUri = imageReturnedIntent.getData();
                    // Rewrites only the scheme to "file", keeping the rest of the returned URI,
                    // before passing it on as PostingActivity's data.
                    inputUri = inputUri.buildUpon().scheme("file").build();
                    FlurryUtil.sendEvent("PhotoEditor:Done");
                    FlurryUtil.sendEventWithParams("RootView:Post", "Type", "Photo Editor");
                    Intent postIntent = new Intent(this, PostingActivity.class);
                    postIntent.putExtra("appName", "Photo Editor");
                    postIntent.setData(inputUri);
                    startActivityForResult(postIntent, ACTION_REQUEST_POST);
                } else {
                    FlurryUtil.sendEvent("PhotoEditor:Cancelled");
                    inputUri = null;
                    // Cancelling the editor returns to the picker, which reopens the last source
                    // through sherpaState.
                    startSherpa();
                }
                break;

            case ACTION_REQUEST_POST:
                if (resultCode == Activity.RESULT_OK) {
                    setHasChanges(false);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    setHasChanges(true);
                    // A cancelled post reopens the editor on the edited image, because inputUri
                    // now holds the editor's output.
                    startAviary();
                }
                break;
        }
    }

    private void setHasChanges(boolean hasChanges) {
        // Same rule as AppActivity's field updates: the title when there are changes, null when
        // there are none.
        this.activityWithChanges = hasChanges ? this.getTitle().toString() : null;
    }

    private void startAviary() {
        FlurryUtil.sendEvent("PhotoEditor:Selected");
        startActivityForResult(getAviaryIntent(), ACTION_REQUEST_FEATHER);
    }

    private Intent getAviaryIntent() {
        Uri photoUri = inputUri;
        // Without a chosen image, a generated placeholder is used so the editor still has data to
        // open.
        if (photoUri == null) {
            photoUri = getPlaceholderImage();
        }
        return new AviaryIntent.Builder(this)
                .setData(photoUri)
                .withOutputFormat(Bitmap.CompressFormat.JPEG)
                .build();
    }

    /**
     * Writes a 1×1 opaque black pixel as a PNG into the cache directory and returns its file URI.
     * The quality argument of 0 has no effect on PNG output.
     */
    private Uri getPlaceholderImage() {
        File file = null;
        try {
            file = File.createTempFile("black_pixel", "png", getCacheDir());
            Bitmap blackPixelBitmap = Bitmap.createBitmap(new int[]{0xFF000000}, 1, 1, Bitmap.Config.RGB_565);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                blackPixelBitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
            } finally {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
        }
        return Uri.fromFile(file);
    }

    public static Intent getInstructionsClosedIntent(Context context, boolean showSherpa) {
        Intent i = new Intent(context, AviaryAppActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back the existing AviaryAppActivity and removes the
        // screens above it, including the instructions. The intent then arrives in onNewIntent
        // instead of creating a new instance.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(showSherpaKey, showSherpa);
        return i;
    }

    @Override
    protected void onDestroy() {
        // Only a result received in this instance is cleaned up; cleanup deletes its file only if
        // the result flagged it.
        if (sherpaResult != null) {
            sherpaResult.cleanup();
        }
        super.onDestroy();
    }

    protected boolean hasChanges() {
        return inputUri != null;
    }
}
