package com.velritec;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

/**
 * The session cookies of the app's server, kept across runs in the app's preferences. Every
 * MuzyAsyncHttpClient and the web views share them; signing out clears them.
 */
public class MuzyPersistentCookieStore extends PersistentCookieStore {
    public MuzyPersistentCookieStore(Context context) {
        super(context);
    }
}
