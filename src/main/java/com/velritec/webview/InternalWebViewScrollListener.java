/*
 * Single-method callback receiving an InternalWebView plus l, t, oldl and oldt.
 */
package com.velritec.webview;

public interface InternalWebViewScrollListener {
    public void onScrollChanged(InternalWebView view, int l, int t, int oldl, int oldt);
}
