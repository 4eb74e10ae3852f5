package com.velritec;

import android.content.Context;
import android.content.pm.PackageManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicDomainHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client of the app's server: it sends and keeps the session cookies, and files every
 * request under the context it was made with, so cancelRequests(context, ...) reaches them. The
 * server answers under names in more than one domain (the conversations are not in the domain the
 * session cookie is set for), so the cookies go with each request whatever its host. Each request
 * names the app's version in its User-Agent ("Muzy/1.0"), which the server's version check reads.
 */
public class MuzyAsyncHttpClient extends AsyncHttpClient {
    private final Context context;

    public MuzyAsyncHttpClient(Context context) {
        this.context = context;
        try {
            setUserAgent("Muzy/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e); // the app's own package is always installed
        }
        setCookieStore(new MuzyPersistentCookieStore(context));
        ((DefaultHttpClient) getHttpClient()).getCookieSpecs().register(CookiePolicy.BEST_MATCH, new CookieSpecFactory() {
            public CookieSpec newInstance(HttpParams params) {
                BrowserCompatSpec spec = new BrowserCompatSpec();
                spec.registerAttribHandler(ClientCookie.DOMAIN_ATTR, new BasicDomainHandler() {
                    @Override
                    public boolean match(Cookie cookie, CookieOrigin origin) {
                        return true;
                    }
                });
                return spec;
            }
        });
    }

    @Override
    protected void sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
            String contentType, AsyncHttpResponseHandler responseHandler, Context requestContext) {
        super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler,
                requestContext != null ? requestContext : context);
    }
}
