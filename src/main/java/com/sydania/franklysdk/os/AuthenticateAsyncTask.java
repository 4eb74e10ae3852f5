/*
 * Runs the Authenticator's requestAuthenticationIfNeeded on the worker thread and yields true when
 * it returns; any exception it throws goes to FranklyAsyncTask's onException path.
 */
package com.sydania.franklysdk.os;

import android.content.Context;

import com.sydania.franklysdk.authenticate.Authenticator;

public class AuthenticateAsyncTask extends FranklyAsyncTask<Boolean> {

    public AuthenticateAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doProcess() throws Exception {
        Authenticator franklyAuthenticator = Authenticator.getInstance(getContext());

        franklyAuthenticator.requestAuthenticationIfNeeded();

        return true;
    }

}
