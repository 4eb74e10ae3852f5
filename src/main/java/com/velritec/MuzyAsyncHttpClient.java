package com.velritec;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client of the app's server: it sends and keeps the session cookies, and files every
 * request under the context it was made with, so cancelRequests(context, ...) reaches them.
 */
public class MuzyAsyncHttpClient extends AsyncHttpClient {
    private final Context context;

    public MuzyAsyncHttpClient(Context context) {
        this.context = context;
        setCookieStore(new MuzyPersistentCookieStore(context));
    }

    @Override
    protected void sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
            String contentType, AsyncHttpResponseHandler responseHandler, Context requestContext) {
        super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler,
                requestContext != null ? requestContext : context);
    }
}
