/*
 * Sends and receives room count updates inside the app process through LocalBroadcastManager, so
 * they never leave the process. The action and both extra keys are prefixed with the SDK package
 * name. A receiver registered for ACTION_UPDATE_ROOM_COUNT reads the room id as a long under
 * KEY_ROOM_ID and the counts under KEY_ROOM_COUNT.
 */
package com.sydania.franklysdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.model.RoomCounts;

public class LocalBroadcastHelper {

    /*
     * members
     */
    private static final String PREFIX = FranklySdk.PACKAGE_NAME;
    public static final String ACTION_UPDATE_ROOM_COUNT = PREFIX + ".actionUpdateRoomCount";
    public static final String KEY_ROOM_ID = PREFIX + ".roomId";
    public static final String KEY_ROOM_COUNT = PREFIX + ".roomCount";

    /*
     * public
     */
    public static void broadcastRoomCount(Context context, long roomId, RoomCounts counts) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(ACTION_UPDATE_ROOM_COUNT);
        intent.putExtra(KEY_ROOM_ID, roomId);
        // putExtra accepts RoomCounts only as a Parcelable or Serializable, so the receiver must
        // read it back with the matching getter.
        intent.putExtra(KEY_ROOM_COUNT, counts);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each filter matches one action; the receiver stays registered until unregister is called
     * with the same instance.
     */
    public static void register(Context context, BroadcastReceiver broadcastReceiver, String filterAction) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter(filterAction);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    public static void unregister(Context context, BroadcastReceiver broadcastReceiver) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }
}
