/*
 * Uploads an image stream as form data: it first obtains an OAuth-signed URI and header for the
 * upload method, then posts the title, size, type and stream to that URI. Results reach the
 * caller's Response through the same adapter pattern as the other API calls, with retry requests
 * reported as failures.
 */
package com.velritec.docomo.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.velritec.docomo.OAuth;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Upload extends DocomoResponse {
	
	public static final OAuth.Method METHOD = OAuth.Method.upload;

	protected Upload(JSONObject json) throws JSONException {
		super(json);
	}

	public static void perform(final Context context, final String title, final InputStream imageStream, final long imageStreamSize, final Response<Upload> callback) {
		OAuth.getSignedRequests(context, new OAuth.Method[]{METHOD}, new SignedRequestResponse(callback, new ISignedRequestResponse() {

			@Override
			public void gotSignedRequests(OAuth.SignedRequestsCallback.UriAndHeader[] signedRequests) {
				
				RequestParams params = new RequestParams();
				params.put("type", "Image");
				params.put("title", title);
				// The size is sent as decimal text alongside the stream, and the mime type is
				// fixed to image/jpeg whatever the stream holds.
				params.put("size", ""+imageStreamSize);
				params.put("mime_type", "image/jpeg");
				params.put("file", imageStream);

				// Only the upload method was requested, so the first signed request is the one to
				// use.
				Request.performPost(context, signedRequests[0].getUri(), signedRequests[0].getHeader(), params, new DocomoResponseHandler(callback, new DocomoResponseHandler.IDocomoResponse() {
					
					@Override
					public void onSuccess(JSONObject response) throws JSONException {
						callback.success(new Upload(response));
					}
					
					@Override
					public void onFailure(Throwable e, String rawJSON) {
						callback.failure(e, rawJSON);
					}
					
					@Override
					public void needsToken() {
						callback.needsToken();
					}

                    @Override
                    public void needsRetry() {
                        callback.failure(new DocomoException(), "<needs retry>");
                    }
					
					@Override
					public void onFinish(boolean cancelled) {
						callback.finish(cancelled);
					}
				}));
				
			}
		}));
	}

}
