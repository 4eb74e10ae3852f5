/*
 * Base class for parsed API responses: it records whether result was "0" and holds the adapter
 * that turns OAuth signing callbacks into Response calls. API classes pass only the success step
 * as an ISignedRequestResponse. SignedRequestResponse handles cancellation, signing errors and
 * failures, and ends each of those paths with finish.
 */
package com.velritec.docomo.api;

import com.velritec.docomo.OAuth;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DocomoResponse {
    protected static final String RESULT = "result";

    private final boolean success;

    protected DocomoResponse(JSONObject json) throws JSONException {
        success = isSuccess(json);
    }

    /**
     * Static so that DocomoResponseHandler can choose the success or error path before
     * constructing any response object.
     */
    protected static boolean isSuccess(JSONObject json) throws JSONException {
        return json.getString(RESULT).equals("0");
    }

    public boolean getSuccess() {
        return success;
    }

    protected static class SignedRequestResponse implements OAuth.SignedRequestsCallback {
        private final Response<?> response;
        private final ISignedRequestResponse successCallback;

        public SignedRequestResponse(Response<?> response,
                ISignedRequestResponse successCallback) {
            this.response = response;
            this.successCallback = successCallback;
        }

        @Override
        public void gotSignedRequests(OAuth.SignedRequestsCallback.UriAndHeader[] values) {
            // A canceled request drops the signed requests without sending anything, and ends.
            if (response.isCanceled()) {
                response.finish(true);
                return;
            } else {
                // finish is not called here; the HTTP handler started by the callback ends the
                // request.
                successCallback.gotSignedRequests(values);
            }
        }

        @Override
        public void error(JSONObject resultsBody) {
            // Unless the request is canceled, a signing error is reported as needsToken; finish
            // follows in every case and carries the current cancel state.
            if (!response.isCanceled()) {
                response.needsToken();
            }
            response.finish(response.isCanceled());
        }

        @Override
        public void failure(Throwable error, String body) {
            if (!response.isCanceled()) {
                response.failure(error, body);
            }
            response.finish(response.isCanceled());
        }
    }

    public interface ISignedRequestResponse {
        void gotSignedRequests(OAuth.SignedRequestsCallback.UriAndHeader[] values);
    }
}
