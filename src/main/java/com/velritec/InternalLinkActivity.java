/*
 * Loads one URL into an InternalWebView. A centered spinner shows while it loads, and an error
 * view with a retry button shows if it fails. Both overlays are added to the layout's frame on top
 * of the web view, and load() resets them before every attempt.
 */
package com.velritec;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.velritec.webview.InternalWebView;
import com.velritec.webview.InternalWebViewListener;

/**
 * Shows one of the app's pages. Started with the "params" bundle: "url" to load and "name" as the
 * title.
 */
public class InternalLinkActivity extends MuzyActivity {
    private InternalWebView webView;
    private ProgressBar spinner;
    private View errorView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_link);

        // The intent must carry the params bundle. Its url is kept in a field so that retries can
        // reload it.
        Bundle params = getIntent().getBundleExtra("params");
        url = params.getString("url");
        String name = params.getString("name");
        if (name != null) {
            setTitle(name);
        }

        webView = (InternalWebView) findViewById(R.id.webView);
        FrameLayout frame = (FrameLayout) findViewById(R.id.FrameLayout);

        spinner = new ProgressBar(this);
        // 50 x 50 raw pixels, not scaled by density.
        spinner.setLayoutParams(new FrameLayout.LayoutParams(50, 50, Gravity.CENTER));
        frame.addView(spinner);

        // Inflated with attachToRoot false so it gets the frame's layout params, then added
        // explicitly.
        errorView = getLayoutInflater().inflate(R.layout.web_view_error, frame, false);
        errorView.setVisibility(View.GONE);
        frame.addView(errorView);
        errorView.findViewById(R.id.tryAgainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });

        load();
    }

    private void load() {
        errorView.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        webView.loadUrlWithListener(url, new InternalWebViewListener() {
            @Override
            public void onReady() {
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                spinner.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                // Replaces the failed page, so only the error view and an empty web view remain. A
                // retry loads url again.
                webView.loadUrl("about:blank");
            }
        });
    }
}
