package com.velritec;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: an action bar with Up navigation, modal progress dialogs and the
 * signed-in check.
 */
public class MuzyActivity extends AppCompatActivity {

    /**
     * Title of the app screen that has unsaved changes, or null when none has.
     */
    protected static String activityWithChanges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (shouldCustomizeActionBar() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Screens without a title bar return false, so onCreate leaves the action bar alone.
     */
    protected boolean shouldCustomizeActionBar() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back the same way as the Back key, so a screen's own Back handling applies.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected Dialog buildModalProgressDialog(String message) {
        return buildModalProgressDialog(message, null);
    }

    /**
     * An indeterminate progress dialog. It can be cancelled only when a cancel listener is given.
     */
    protected Dialog buildModalProgressDialog(String message, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelListener != null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    protected boolean isLoggedIn() {
        return getSharedPreferences("auth", Context.MODE_PRIVATE).getBoolean("loggedIn", false);
    }
}
