package com.velritec;

import android.content.Intent;
import android.os.Bundle;

import com.velritec.flurry.FlurryUtil;

/**
 * Offers the posted photo, with its description, to the other apps that share images. It returns
 * RESULT_OK once the user is back, whether shared or not.
 */
public class ShareActivity extends MuzyActivity {
    private static final int ACTION_SHARE_TO = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            FlurryUtil.sendEventWithParams("Sharing", "ShareType", "ShareTo");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, getIntent().getData());
            shareIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("description"));
            startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_to)), ACTION_SHARE_TO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_SHARE_TO) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
