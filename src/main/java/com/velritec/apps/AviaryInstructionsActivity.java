/*
 * Shows the editor's instructions as a screen that does not close when touched outside. Both its
 * start button and Back send an intent back to AviaryAppActivity, which uses the "showSherpa" flag
 * to either continue to photo selection or cancel the flow.
 */
package com.velritec.apps;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.velritec.MuzyActivity;
import com.velritec.R;
import com.velritec.flurry.FlurryUtil;

public class AviaryInstructionsActivity extends MuzyActivity {

    private void hideTitle() {
        if (Build.VERSION.SDK_INT >= 11) {
            // The window feature has to be requested before super.onCreate and setContentView add
            // any content, which is why onCreate calls this first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @TargetApi(11)
    private void preventClose() {
        if (Build.VERSION.SDK_INT >= 11) {
            // Without this, touching outside the window could close the screen before the user
            // picks either path.
            setFinishOnTouchOutside(false);
        }
    }

    @Override
    protected boolean shouldCustomizeActionBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideTitle();
        preventClose();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aviary_instructions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attached on every resume. Starting AviaryAppActivity with these flags clears this
        // screen off the stack.
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryUtil.sendEvent("PhotoEditor:Select");
                startActivity(AviaryAppActivity.getInstructionsClosedIntent(AviaryInstructionsActivity.this, true));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Does not call super. This screen is closed by the flags of the outgoing intent, which
        // also tells AviaryAppActivity to cancel.
        startActivity(AviaryAppActivity.getInstructionsClosedIntent(this, false));
    }

}
