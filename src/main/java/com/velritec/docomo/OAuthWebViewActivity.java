/*
 * Runs a web-based authorization flow in an embedded WebView and returns the outcome to the caller
 * as an activity result. Callers launch it with the Intent from authIntent and decode the returned
 * Intent with the static result helpers. While pages load, the client remembers the latest URL
 * carrying OpenID identity and signature parameters. When navigation reaches the callback path, it
 * returns that identity with the full callback URL. A load error ends the activity with an error
 * result instead.
 */
package com.velritec.docomo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velritec.MuzyActivity;
import com.velritec.R;

public class OAuthWebViewActivity extends MuzyActivity {

	private static final String RESULT_ACTION_ERROR = "Error";
	private static final String RESULT_ERROR_REASON = "reason";

	private static final String AUTH_URI = "uri";
	private static final String IDENTITY_KEY = "identity";
	private static final String REDIRECT_KEY = "redirect";

	private WebView web;
	private ProgressBar spinner;
	private String identity;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_docomo_oauth_webview);
		web = (WebView) findViewById(R.id.webView);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new Client());
		spinner = (ProgressBar) findViewById(R.id.spinner);
		// The URL is loaded only on a fresh start; after recreation, onRestoreInstanceState brings
		// back the WebView history and identity instead of reloading.
		if (savedInstanceState == null) {
			spinner.setVisibility(View.VISIBLE);
			web.loadUrl(getIntent().getStringExtra(AUTH_URI));
		}
	}

	/**
	 * record the authorization URI which will be redirected to docomo OAuth server
	 */
	public static Intent authIntent(Context c, String authUri) {
		Intent i = new Intent(c, OAuthWebViewActivity.class);
		i.putExtra(AUTH_URI, authUri);
		return i;
	}

	private Intent resultIntent(String identity, String redirect) {
		Intent i = new Intent();
		i.putExtra(IDENTITY_KEY, identity);
		i.putExtra(REDIRECT_KEY, redirect);
		return i;
	}

	public static String getIdentityFromResult(Intent result) {
		return result.getStringExtra(IDENTITY_KEY);
	}

	public static String getRedirectFromResult(Intent result) {
		return result.getStringExtra(REDIRECT_KEY);
	}

	private void setErrorResult(String reason) {
		Intent data = new Intent();
		data.setAction(RESULT_ACTION_ERROR);
		data.putExtra(RESULT_ERROR_REASON, reason);
		// Errors are still reported as RESULT_OK, so callers must tell them apart by the action,
		// as resultIsSuccess does.
		setResult(RESULT_OK, data);
	}

	public static boolean resultIsSuccess(Intent result) {
		return !RESULT_ACTION_ERROR.equals(result.getAction());
	}

	public static String resultErrorReason(Intent result) {
		return result.getStringExtra(RESULT_ERROR_REASON);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		web.saveState(outState);
		// Identity is kept with the WebView state so a callback reached after recreation still
		// carries it.
		outState.putString(IDENTITY_KEY, identity);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		web.restoreState(savedInstanceState);
		identity = savedInstanceState.getString(IDENTITY_KEY);
	}

	private class Client extends WebViewClient {

		/*
		 * Intercept the callback URI from docomo OAuth server and finish with it as result.
		 * Any other URI is loaded by WebView as usual.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isFinishing()) return true; // bypass if any request happen after finished this activity
			// The spinner is hidden at the first intercepted navigation and is never shown again.
			spinner.setVisibility(View.GONE);
			Uri uri = Uri.parse(url);
			if (isCallbackUri(uri)) {
				// Identity stays null here if no identity URL was seen before the callback.
				setResult(RESULT_OK, resultIntent(identity, uri.toString()));
				finish();
				return true; // finish this activity
			} else if (isIdentityUri(uri)) {
				// A later identity URL overwrites an earlier one, so the last one seen is
				// returned.
				identity = uri.toString(); // remember the OpenID identity URI
			}
			return false; // default behavior of super
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (isFinishing()) return; // bypass if any request happen after finished this activity
			setErrorResult(getString(R.string.docomo_unexpected_error));
			finish();
		}

		private boolean isCallbackUri(Uri uri) {
			return "/docomo_callback".equals(uri.getPath());
		}

		private boolean isIdentityUri(Uri uri) {
			String query = uri.getQuery();
			// Both names are matched as substrings anywhere in the query, not as parsed parameter
			// keys.
			return query != null && query.contains("openid.identity") && query.contains("openid.sig");
		}
	}
}
