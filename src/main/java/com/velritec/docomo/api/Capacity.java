/*
 * Fetches the account's free storage and reports it as a Capacity through a Response callback. get
 * signs its own request through OAuth and retries after a refused nonce or timestamp. perform
 * sends a request the caller has already signed, so it treats a retry signal as a failure. Apart
 * from the success flag, free_space is the only value kept from the parsed body.
 */
package com.velritec.docomo.api;

import android.content.Context;

import com.velritec.docomo.OAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class Capacity extends DocomoResponse {
    public static final OAuth.Method METHOD = OAuth.Method.capacity;

    private static final String FREE_SPACE = "free_space";

    private Long free_space;

    public static void get(final Context context, final Response<Capacity> cb) {
        get(context, cb, 0);
    }

    /**
     * retries counts earlier attempts: calls with 0 and 1 send a request, so a second needsRetry
     * reaches 2 and fails with "<too many retries>" without sending a third.
     */
    private static void get(final Context context, final Response<Capacity> cb, final int retries) {
        if (retries > 1) {
            cb.failure(new DocomoException(), "<too many retries>");
            cb.finish(cb.isCanceled());
            return;
        }
        SignedRequestResponse responses = new SignedRequestResponse(cb, new ISignedRequestResponse() {
            @Override
            public void gotSignedRequests(OAuth.SignedRequestsCallback.UriAndHeader[] values) {
                // Only one method is requested, so the single signed request is at index 0.
                Request.performGet(context, values[0].getUri(), values[0].getHeader(), null, new DocomoResponseHandler(cb, new DocomoResponseHandler.IDocomoResponse() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        cb.success(new Capacity(response));
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        cb.failure(error, content);
                    }

                    @Override
                    public void needsToken() {
                        cb.needsToken();
                    }

                    // Each retry asks OAuth for a fresh signature rather than resending the old
                    // uri and header.
                    @Override
                    public void needsRetry() {
                        get(context, cb, retries + 1);
                    }

                    @Override
                    public void onFinish(boolean canceled) {
                        cb.finish(canceled);
                    }
                }));
            }
        });
        OAuth.getSignedRequests(context, new OAuth.Method[] { METHOD }, responses);
    }

    public static void perform(Context context, String uri, String header, final Response<Capacity> cb) {
        Request.performGet(context, uri, header, null, new DocomoResponseHandler(cb, new DocomoResponseHandler.IDocomoResponse() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                cb.success(new Capacity(response));
            }

            @Override
            public void onFailure(Throwable error, String content) {
                cb.failure(error, content);
            }

            @Override
            public void needsToken() {
                cb.needsToken();
            }

            @Override
            public void needsRetry() {
                // The uri and header are fixed by the caller, so this call has nothing to re-sign
                // and cannot retry.
                cb.failure(new DocomoException(), "<needs retry>");
            }

            @Override
            public void onFinish(boolean canceled) {
                cb.finish(canceled);
            }
        }));
    }

    private Capacity(JSONObject json) throws JSONException {
        super(json);
        // A missing or non-numeric free_space throws JSONException, which DocomoResponseHandler
        // reports as a failure.
        free_space = json.getLong(FREE_SPACE);
    }

    public Long getFreeSpace() {
        return free_space;
    }
}
