/*
 * Answers the Frankly SDK's authentication request by fetching a token for the app user id through
 * TokenRequester and handing it to the Authenticator. An IOException from the fetch propagates to
 * the caller, and authenticate is then not called.
 */
package com.velritec.frankly;

import android.content.Context;

import com.sydania.franklysdk.authenticate.Authenticator;

import java.io.IOException;

public class AuthenticationRequestListener implements Authenticator.OnAuthenticationRequestListener {

    private Context mContext;

    public AuthenticationRequestListener(Context context){
        mContext = context.getApplicationContext();
    }

    @Override
    public void onAuthenticationRequest(Authenticator authenticator, String appUserId) throws IOException {
        TokenRequester requester = new TokenRequester();
        String token = requester.getFranklyToken(mContext, appUserId);
        authenticator.authenticate(token);
    }
}
