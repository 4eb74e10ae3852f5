package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.AccessTokenSource): where a token came
 * from.
 */
public enum AccessTokenSource {
    NONE, FACEBOOK_APPLICATION_WEB, WEB_VIEW, CLIENT_TOKEN
}
