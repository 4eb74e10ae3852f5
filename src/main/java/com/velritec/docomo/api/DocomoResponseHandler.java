/*
 * Adapts the loopj async HTTP handler to IDocomoResponse. It parses the body as JSON, sends bodies
 * whose result is "0" to onSuccess, and sends the rest to onFailure wrapped in a DocomoException.
 * Bodies that describe an OAuth problem become needsToken or needsRetry. Once the Cancelable is
 * canceled, success and failure callbacks are dropped, but onFinish still reports the cancel
 * state.
 */
package com.velritec.docomo.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class DocomoResponseHandler extends AsyncHttpResponseHandler {
    private final Cancelable cancelHandle;
    private final IDocomoResponse responseHandler;

    public DocomoResponseHandler(Cancelable cancelHandle, IDocomoResponse responseHandler) {
        this.cancelHandle = cancelHandle;
        this.responseHandler = responseHandler;
    }

    @Override
    public void onFailure(Throwable error, String nullableContent) {
        if (cancelHandle.isCanceled()) {
            return;
        }
        String content = nullableContent == null ? "<null>" : nullableContent;
        // Only bodies starting with oauth_problem are classified: one containing token_expired
        // goes to needsToken, one containing nonce_used goes to needsRetry, and any other problem
        // falls through to onFailure.
        if (content.startsWith("oauth_problem")) {
            if (content.contains("token_expired") || content.contains("token_rejected")) {
                responseHandler.needsToken();
                return;
            } else if (content.contains("nonce_used") || content.contains("timestamp_refused")) {
                responseHandler.needsRetry();
                return;
            }
        }
        responseHandler.onFailure(error, content);
    }

    @Override
    public void onSuccess(String response) {
        if (cancelHandle.isCanceled()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (cancelHandle.isCanceled()) {
                return;
            }
            if (DocomoResponse.isSuccess(json)) {
                responseHandler.onSuccess(json);
            } else {
                DocomoError error = null;
                try {
                    error = new DocomoError(json);
                } catch (JSONException e) {
                    // the error details are optional; report the failure without them
                }
                responseHandler.onFailure(new DocomoException(error), response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            responseHandler.onFailure(e, response);
        }
    }

    @Override
    public void onFinish() {
        responseHandler.onFinish(cancelHandle.isCanceled());
    }

    public interface IDocomoResponse {
        void onSuccess(JSONObject response) throws JSONException;

        void onFailure(Throwable error, String content);

        void needsToken();

        void needsRetry();

        void onFinish(boolean canceled);
    }
}
