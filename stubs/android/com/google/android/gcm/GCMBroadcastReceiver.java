package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client helper (com.google.android.gcm.GCMBroadcastReceiver): hands the
 * push broadcasts to the app's GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, GCMRegistrar.getIntentServiceClassName(context));
        context.startService(serviceIntent);
    }
}
