/*
 * Intercepts every navigation in a WebView. Links using the muzybridge scheme are sent, by host
 * name, to in-app actions, and every other link goes to an external ACTION_VIEW intent. The static
 * handler can also be called directly with any context, listener and WebView. The "ready" bridge
 * message and page-load errors go to an optional listener. The save_image action asks for
 * confirmation first, then downloads the bytes asynchronously, decodes them to a bitmap and passes
 * it to Utils for storage.
 */
package com.velritec.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.velritec.InternalLinkActivity;
import com.velritec.MuzyAsyncHttpClient;
import com.velritec.R;
import com.velritec.Utils;
import com.velritec.messages.ConversationActivity;

import java.io.FileNotFoundException;

public class InternalWebViewClient extends WebViewClient {
    private Context context;
    /**
     * Optional and null until setListener is called, so every callback site checks it before use.
     */
    private InternalWebViewListener listener;

    public InternalWebViewClient(Context context) {
        this.context = context;
    }

    public void setListener(InternalWebViewListener listener) {
        this.listener = listener;
    }

    // Handle links sent in the muzybridge:// scheme
    public static void handleMuzybridgeUri(final Context context, final Uri uri, InternalWebViewListener listener, WebView webView) {
        String host = uri.getHost();
        if (host.equals("open")) {
            // Open URL in webview inside its own internal activity

            Bundle params = new Bundle();
            params.putString("url", uri.getQueryParameter("url"));
            params.putString("name", uri.getQueryParameter("name"));

            Intent intent = new Intent(context, InternalLinkActivity.class);
            intent.putExtra("params", params);
            context.startActivity(intent);
        } else if (host.equals("ready")) {
            // Fire the onReady callback in the listener
            if (listener != null) {
                listener.onReady();
            }
        } else if (host.equals("open_app_store")) {
            // Open app in store
            Utils.openExternalApp(context, uri.getQueryParameter("app_name"));
        } else if (host.equals("open_url")) {
            // Open URL in browser
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("url"))));
        } else if (host.equals("scroll_to_top")) {
            // Nothing to do
        } else if (host.equals("save_image")) {
            // Save image to device
            new AlertDialog.Builder(context)
                    .setPositiveButton(R.string.confirm_save_image, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(context);
                            // The download starts only after the user taps the confirm button, and
                            // the URL is read from the captured uri at that moment.
                            client.get(uri.getQueryParameter("url"), new BinaryHttpResponseHandler() {
                                //This is a binary response, so we have to use a different handler and handle the response differently
                                @Override
                                public void onSuccess(byte[] response) {
                                    // If the bytes are absent or do not decode to a bitmap,
                                    // nothing is stored and the user is told nothing.
                                    if (response != null) {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
                                        if (bitmap != null) {
                                            try {
                                                //Store image to file
                                                Utils.storeBitmapToUri(context, bitmap, null);
                                            } catch(FileNotFoundException e) {
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.confirm_cancel, null)
                    .show();
        } else if (host.equals("message")) {
            // Go to conversation
            Intent intent = new Intent(context, ConversationActivity.class);
            // The id parameter is parsed as a decimal integer, so "id=42" puts Integer 42 under
            // "user_id" next to the title as "username".
            intent.putExtra("user_id", Integer.valueOf(uri.getQueryParameter("id")));
            intent.putExtra("username", uri.getQueryParameter("title"));
            context.startActivity(intent);
        } else if (uri.getHost().equals("load_url")) {
            // Load URL in the current webview
            webView.loadUrl(uri.getQueryParameter("url"));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        // Both branches start an activity or run a bridge action from the same context that was
        // given to the constructor.
        Uri uri = Uri.parse(urlString);

        // Handle muzybridge URIs by responding to them specially, otherwise load the URL in the default web browser
        if (uri.getScheme().equals("muzybridge")) {
            handleMuzybridgeUri(context, uri, listener, view);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }

        // Returning true tells the WebView that this client handled the navigation, so the WebView
        // never loads the link itself. The only way to load a page in place is the muzybridge
        // load_url action.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only the fact of failure is passed on; the error code, description and failing URL are
        // dropped.
        if (listener != null) {
            listener.onError();
        }
    }
}
