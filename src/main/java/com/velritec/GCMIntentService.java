/*
 * Turns push messages into notifications, unless the conversation code takes a chat message first.
 * It also tells the server about a new registration id. Each notification takes its id and its
 * PendingIntent request code from the clock, so notifications stack rather than replace each
 * other.
 */
package com.velritec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.velritec.messages.ConversationManager;

/**
 * Receives the push registration and push messages. A message becomes a notification that opens
 * MainActivity with the message's fields in the "notificationInfo" extra.
 */
public class GCMIntentService extends GCMBaseIntentService {
    private static final String CHANNEL_ID = "notifications";

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // GCMManager.sync reads the stored registration id and either registers or drops it,
        // according to the current sign-in state.
        GCMManager.sync(context);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // A message for the conversation on screen just reloads it.
        if ("message".equals(extras.getString("notification_type"))
                && ConversationManager.handleMessageNotification(intent)) {
            return;
        }

        Bundle notificationInfo = new Bundle();
        // Only String values are copied; extras of any other type are left out of
        // notificationInfo.
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                notificationInfo.putString(key, (String) value);
            }
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP delivers the
        // intent to a MainActivity already on top instead of stacking a new one.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra("notificationInfo", notificationInfo);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The cast keeps the low 32 bits of the clock and may give a negative number. Any int is
        // valid both as a request code and as the notification id below.
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, openIntent, flags);

        String title = extras.getString("title");
        if (title == null) {
            title = context.getString(R.string.app_name);
        }
        String text = extras.getString("message");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists leaves it unchanged, so this can run on every
            // message.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(requestCode, builder.getNotification());
    }
}
