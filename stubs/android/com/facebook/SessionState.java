package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.SessionState): the states of a Session.
 */
public enum SessionState {
    CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
