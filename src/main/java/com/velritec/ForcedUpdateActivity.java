package com.velritec;

import android.os.Bundle;
import android.view.View;

/**
 * Shown when the server no longer accepts this version: it asks for the update and opens the store.
 */
public class ForcedUpdateActivity extends MuzyActivity {

    @Override
    protected boolean shouldCustomizeActionBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forced_update);
    }

    public void updatePressed(View view) {
        Utils.openExternalApp(this, getPackageName());
    }
}
