/*
 * A WebView subclass that each constructor sets up the same way: it turns on JavaScript, installs
 * an InternalWebViewClient and copies the app's stored HTTP cookies into the platform
 * CookieManager, so page requests carry the same session. Setup is skipped in the layout editor.
 * loadUrlWithListener replaces the client with a new one that carries a listener. onScrollChanged
 * forwards offsets to an optional scroll listener.
 */
package com.velritec.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.velritec.MuzyPersistentCookieStore;

import org.apache.http.cookie.Cookie;

/**
 * Web view of the app's pages: it carries the app's session cookies, runs the pages' scripts,
 * hands their muzybridge links to InternalWebViewClient and reports scrolling.
 */
public class InternalWebView extends WebView {
    /**
     * This field is optional; while it is null, scroll changes are not forwarded.
     */
    private InternalWebViewScrollListener scrollListener;

    public InternalWebView(Context context) {
        super(context);
        setup();
    }

    public InternalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public InternalWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setup() {
        // In the layout editor the view is only drawn, so no settings, client or cookies are set
        // up.
        if (isInEditMode()) {
            return;
        }
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new InternalWebViewClient(getContext()));
        loadCookies();
    }

    public void setScrollListener(InternalWebViewScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Loads the url; the listener hears when the page is ready or failed to load.
     */
    public void loadUrlWithListener(String url, InternalWebViewListener listener) {
        // The new client replaces the current one and stays installed for later loads until
        // another client is set.
        InternalWebViewClient client = new InternalWebViewClient(getContext());
        client.setListener(listener);
        setWebViewClient(client);
        loadUrl(url);
    }

    /**
     * Copies the session cookies of the app's HTTP client into the web view.
     */
    public void loadCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Cookie cookie : new MuzyPersistentCookieStore(getContext()).getCookies()) {
            String domain = cookie.getDomain();
            // A cookie without a domain cannot be tied to a URL, so it is skipped.
            if (domain == null) {
                continue;
            }
            if (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            // A missing path defaults to the root, so both the URL and the path attribute stay
            // valid.
            String path = cookie.getPath() != null ? cookie.getPath() : "/";
            String url = (cookie.isSecure() ? "https://" : "http://") + domain + path;
            // Only name, value, domain and path are copied. No expiry or secure attribute is
            // written into the cookie string.
            cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue()
                    + "; domain=" + cookie.getDomain() + "; path=" + path);
        }
    }

    @SuppressWarnings("deprecation")
    public void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies exists from API 21 onward; passing a null callback means the caller is
        // not told when it finishes. Older versions use the deprecated removeAllCookie.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }
}
