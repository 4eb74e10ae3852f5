/*
 * Sends authenticated HTTP requests for the API classes: each call builds a fresh client with a
 * fixed user agent and a single authorization header, then hands it the body and the response
 * handler. JSON bodies go out as a UTF-8 entity, form or multipart bodies as RequestParams, and
 * query requests as a GET.
 */
package com.velritec.docomo.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velritec.MuzyAsyncHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONStringer;

public class Request {
	
	protected static void performPost(Context context, String uri, String authorizationHeader, JSONStringer requestBody, AsyncHttpResponseHandler responseHandler){
		String requestBodyContent = requestBody.toString();
		StringEntity requestBodyEntity;
		try {
			// UTF-8 is a charset every Java platform must support, so the wrapped exception is not
			// expected in practice.
			requestBodyEntity = new StringEntity(requestBodyContent, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		requestBodyEntity.setContentType("application/json");
		getClient(context).post(context, uri, buildAuthHeaders(authorizationHeader), requestBodyEntity, "application/json", responseHandler);
	}
	
	protected static void performPost(Context context, String uri, String authorizationHeader, RequestParams requestBody, AsyncHttpResponseHandler responseHandler){
		// Passing a null content type lets the client take the type from the entity it builds from
		// the RequestParams.
		getClient(context).post(context, uri, buildAuthHeaders(authorizationHeader), requestBody, null, responseHandler);
	}
	
	protected static void performGet(Context context, String uri, String authorizationHeader, RequestParams requestParams, AsyncHttpResponseHandler responseHandler){
		getClient(context).get(context, uri, buildAuthHeaders(authorizationHeader), requestParams, responseHandler);
	}

	private static Header[] buildAuthHeaders(String oauthHeader ){
		Header[] ret = new Header[1];
		ret[0] = new BasicHeader("authorization", oauthHeader);
		return ret;
	}
	
	private static AsyncHttpClient getClient(Context context) {
		// A new client per call means no client state is shared between requests.
		MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(context);
		client.setUserAgent("Muzy");
		return client;
	}
	
}
