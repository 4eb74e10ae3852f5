/*
 * Keeps one static active session whose token and state change through open, the permission
 * request and close; each change posts to the main looper one pass over the registered callbacks,
 * with no exception.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.Session), a sign-in service. Opening a
 * session needs no login screen: it succeeds at once with a token made locally, which the stub
 * server's graph.facebook.com accepts. State changes reach the callbacks on the main thread, as
 * with the real SDK.
 */
public class Session {
    private static Session activeSession;

    private final String applicationId;
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SessionState state = SessionState.CREATED;
    private AccessToken accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Makes a new active session and opens it with a local token that holds the permissions.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
            StatusCallback callback) {
        // Opens at once whatever allowLoginUI says, unlike the SDK, which needs a cached token or
        // a login screen.
        Session session = new Builder(activity).build();
        setActiveSession(session);
        session.open(AccessToken.createLocal(permissions), callback);
        return session;
    }

    public void open(AccessToken accessToken, StatusCallback callback) {
        if (callback != null) {
            addCallback(callback);
        }
        this.accessToken = accessToken;
        setState(SessionState.OPENED);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (request.callback != null) {
            addCallback(request.callback);
        }
        // Grants the permissions at once, where the SDK shows the user a dialog first.
        accessToken = accessToken.withPermissions(request.permissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        setState(SessionState.CLOSED);
    }

    /**
     * The stand-in shows no login screen, so no result is ever its own.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public SessionState getState() {
        return state;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAccessToken() {
        return accessToken != null ? accessToken.getToken() : null;
    }

    public Date getExpirationDate() {
        return accessToken != null ? accessToken.getExpires() : null;
    }

    public List<String> getPermissions() {
        return accessToken != null ? accessToken.getPermissions() : Collections.<String>emptyList();
    }

    private void setState(final SessionState newState) {
        state = newState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, newState, null);
                }
            }
        });
    }
}
