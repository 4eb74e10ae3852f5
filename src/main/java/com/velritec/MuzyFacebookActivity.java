/*
 * Opens a Facebook session with read permissions and reports the outcome to the subclass once. The
 * session's access token can first be exchanged with the app's server through AuthWithMuzy.
 * Publish permission is asked for separately on a session that is already open, and the answer
 * comes through facebookPermissionCallback. The login and permission screens return through
 * onActivityResult, which hands their result to the active session.
 */
package com.velritec;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.facebook.Session;
import com.facebook.SessionState;
import com.loopj.android.http.RequestParams;
import com.velritec.auth.AuthWithMuzy;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the screens that sign in with Facebook. facebookLogin opens a Facebook session only;
 * facebookLoginWithMuzyAuth then also signs in to the app's server with the session's token.
 * Either ends in facebookLoginSuccess or facebookLoginFailure.
 */
public abstract class MuzyFacebookActivity extends MuzyActivity {
    /**
     * Dialog id shown while the server sign-in runs; onCreateDialog below builds it.
     */
    protected static final int DIALOG_FACEBOOK_CONNECTING = 201;

    private static final List<String> READ_PERMISSIONS = Arrays.asList("email", "user_photos");
    private static final String PUBLISH_PERMISSION = "publish_actions";

    protected abstract void facebookLoginSuccess();

    protected abstract void facebookLoginFailure(String reason);

    /**
     * Answer to facebookRequestPublishPermission.
     */
    protected void facebookPermissionCallback(boolean hasPermission) {
    }

    protected void facebookLogin() {
        openFacebookSession(false);
    }

    protected void facebookLoginWithMuzyAuth() {
        openFacebookSession(true);
    }

    private void openFacebookSession(final boolean withMuzyAuth) {
        // With allowLoginUI true, the SDK may show its login screen, and the callback can fire
        // several times as the state changes.
        Session.openActiveSession(this, true, READ_PERMISSIONS, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Each final outcome removes the callback before reporting, so the subclass hears
                // once. States that are neither open, closed nor failed fall through and wait for
                // the next call.
                if (exception != null) {
                    session.removeCallback(this);
                    facebookLoginFailure(exception.getMessage());
                } else if (session.isOpened()) {
                    // Only the opening is wanted here, not later changes of the session.
                    session.removeCallback(this);
                    if (withMuzyAuth) {
                        authWithMuzy(session);
                    } else {
                        facebookLoginSuccess();
                    }
                } else if (state.isClosed()) {
                    session.removeCallback(this);
                    facebookLoginFailure(getString(R.string.oops_facebook_try_later));
                }
            }
        });
    }

    private void authWithMuzy(Session session) {
        showDialog(DIALOG_FACEBOOK_CONNECTING);

        RequestParams params = new RequestParams();
        params.put("fb_access_token", session.getAccessToken());
        // The expiry is sent as a decimal string of the epoch milliseconds from Date.getTime().
        params.put("fb_access_token_expires_at", String.valueOf(session.getExpirationDate().getTime()));

        new AuthWithMuzy() {
            @Override
            protected void authSuccess() {
                // In both outcomes the dialog is removed before the subclass is told.
                removeDialog(DIALOG_FACEBOOK_CONNECTING);
                facebookLoginSuccess();
            }

            @Override
            protected void authFailure(String errorReason) {
                removeDialog(DIALOG_FACEBOOK_CONNECTING);
                facebookLoginFailure(errorReason);
            }
        }.auth(params, this);
    }

    protected boolean facebookHasPublishPermission() {
        Session session = Session.getActiveSession();
        // False when no session is open, so it can be called at any time.
        return session != null && session.isOpened() && session.getPermissions().contains(PUBLISH_PERMISSION);
    }

    protected void facebookRequestPublishPermission() {
        Session session = Session.getActiveSession();
        // With no open session to extend, the answer is false at once and no request starts.
        if (session == null || !session.isOpened()) {
            facebookPermissionCallback(false);
            return;
        }

        Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, Arrays.asList(PUBLISH_PERMISSION));
        request.setCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                session.removeCallback(this);
                // Success is judged by the session's permission list afterwards, so a declined
                // request reports false even when there is no exception.
                facebookPermissionCallback(exception == null && facebookHasPublishPermission());
            }
        });
        session.requestNewPublishPermissions(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();
        if (session != null) {
            // Hands the result of the login or permission screen to the session, which is how the
            // SDK finishes opening it or granting the permission.
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_FACEBOOK_CONNECTING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.progress_facebook_connecting));
            dialog.setIndeterminate(true);
            // Not cancelable, so the user can't dismiss it while the server sign-in is pending.
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
