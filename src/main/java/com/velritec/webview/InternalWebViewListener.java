/*
 * Callbacks fired by the web view client when a page fails to load or reports ready.
 */
package com.velritec.webview;

public interface InternalWebViewListener {
    public void onError();
    public void onReady();
}
