/*
 * Loads one user through UserManager on the worker thread; being abstract, it runs only through a
 * subclass. skipUpdate goes straight to UserManager.get and is false under the two-argument
 * constructor. userId is a boxed Long passed on unchanged, null included.
 */
package com.sydania.franklysdk.os;

import android.content.Context;

import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.service.UserManager;

public abstract class GetUserAsyncTask extends FranklyAsyncTask<User> {

    private final Long userId;
    private final boolean skipUpdate;

    public GetUserAsyncTask(Context context, Long userId) {
        this(context, userId, false);
    }

    public GetUserAsyncTask(Context context, Long userId, boolean skipUpdate) {
        super(context);
        this.userId = userId;
        this.skipUpdate = skipUpdate;
    }

    public Long getUserId() {
        return userId;
    }

    @Override
    protected User doProcess() throws Exception {
        Context context = getContext();
        UserManager userManager = UserManager.getInstance(context);
        return userManager.get(userId, skipUpdate);
    }

}
