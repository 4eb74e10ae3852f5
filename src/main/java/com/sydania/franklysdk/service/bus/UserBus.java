/*
 * Shared bus for user change and delete events, built once by the synchronized getInstance; only
 * the first call's Context is used.
 */
package com.sydania.franklysdk.service.bus;

import android.content.Context;

import com.sydania.franklysdk.model.User;

public class UserBus extends StoredObjectBus<User> {

    private static UserBus userBus = null;

    public static synchronized UserBus getInstance(final Context context) {
        if (userBus == null) {
            userBus = new UserBus(context);
        }
        return userBus;
    }

    private UserBus(final Context context) {
        super(context);
    }

}
