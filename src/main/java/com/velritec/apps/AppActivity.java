/*
 * Base for the app screens that keeps the inherited activityWithChanges field in step with
 * hasChanges(). It sets the field to the window title when there is unsaved work and to null
 * otherwise. It also asks for confirmation before Back discards that work.
 */
package com.velritec.apps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import com.velritec.MuzyActivity;
import com.velritec.R;

public abstract class AppActivity extends MuzyActivity {

    @Override
    protected void onPause() {
        // Refreshed before the superclass runs its own onPause, which may read the field.
        this.activityWithChanges = hasChanges() ? this.getTitle().toString() : null;
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refreshed before an options item is handled, for the same reason as in onPause.
        this.activityWithChanges = hasChanges() ? this.getTitle().toString() : null;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (hasChanges()) {
            // Yes finishes the activity directly, without super.onBackPressed; No only closes the
            // dialog.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_confirm_leave, getTitle()))
                    .setMessage(R.string.app_changes_will_be_lost)
                    .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).setNegativeButton(R.string.confirm_no, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Subclasses override this; the default means Back never asks for confirmation.
     */
    protected boolean hasChanges() {
        return false;
    }

}
