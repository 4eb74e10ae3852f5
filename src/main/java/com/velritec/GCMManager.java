package com.velritec;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;

/**
 * Keeps the app's server told which push registration id belongs to the signed-in user.
 */
public class GCMManager {
    private static final String REGISTER_URL = "https://photoapp.example/android_app/register_device";
    private static final String UNREGISTER_URL = "https://photoapp.example/android_app/unregister_device";

    /**
     * Signed in: the device's registration id is registered for the user. Signed out: it is
     * dropped, so pushes for the last user stop. Without a registration id there is nothing to do.
     */
    public static void sync(Context context) {
        String registrationId = GCMRegistrar.getRegistrationId(context);
        if (registrationId == null || registrationId.length() == 0) {
            return;
        }
        boolean loggedIn = context.getSharedPreferences("auth", Context.MODE_PRIVATE).getBoolean("loggedIn", false);

        RequestParams params = new RequestParams("registration_id", registrationId);
        MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(context.getApplicationContext());
        client.post(loggedIn ? REGISTER_URL : UNREGISTER_URL, params, null);
    }
}
