package com.velritec.frankly;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.velritec.MuzyPersistentCookieStore;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets from the app's server, for the signed-in user, the identity token that answers a nonce of
 * the chat server. It blocks, so it runs on the chat SDK's worker thread.
 */
public class TokenRequester {
    private static final String TOKEN_URL = "https://app-backend.example/mobile_app/frankly_token";

    public String getFranklyToken(Context appContext, String nonce) throws IOException {
        final String[] failure = new String[1];
        SyncHttpClient client = new SyncHttpClient() {
            @Override
            public String onRequestFailed(Throwable error, String content) {
                failure[0] = error + (content != null ? ": " + content : "");
                return null;
            }
        };
        client.setCookieStore(new MuzyPersistentCookieStore(appContext));

        String response = client.get(TOKEN_URL, new RequestParams("nonce", nonce));
        if (response == null) {
            throw new IOException("identity token request failed: " + failure[0]);
        }
        try {
            JSONObject json = new JSONObject(response);
            if (!json.optBoolean("success")) {
                throw new IOException("identity token refused: " + response);
            }
            return json.getString("token");
        } catch (JSONException e) {
            throw new IOException("identity token reply unreadable: " + response, e);
        }
    }
}
