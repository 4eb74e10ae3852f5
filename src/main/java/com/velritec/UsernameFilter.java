/*
 * Restricts typed username text to ASCII letters, digits, '-' and '_'. Rejected characters are
 * dropped, and an explanatory toast appears at most once per ten seconds.
 */
package com.velritec;

import android.content.Context;
import android.text.LoginFilter;
import android.widget.Toast;

public class UsernameFilter extends LoginFilter.UsernameFilterGeneric {
	Context context;
	/**
	 * Time of the last toast in epoch milliseconds; starting at 0 lets the first invalid character
	 * show one.
	 */
	long lastToast = 0;
	static final int SHOW_TOAST_TIMEOUT = 10000;

	public UsernameFilter(Context context) {		
		// Passing false means invalid characters are removed from the text rather than kept.
		super(false);
		this.context = context;
	}

	@Override
	public boolean isAllowed(char c) {
		if('0' <= c && c <= '9') return true;
		if('a' <= c && c <= 'z') return true;
		if('A' <= c && c <= 'Z') return true;
		if('-' == c) return true;
		if('_' == c) return true;
		return false;
	}

	@Override
	public void onInvalidCharacter(char c) {
		long now = System.currentTimeMillis();
		// For example, with a toast at 0 s, pasting bad characters at 3 s shows nothing, and at
		// 10.5 s a toast appears again.
		if (now - lastToast > SHOW_TOAST_TIMEOUT) {
			Toast.makeText(context, R.string.auth_create_user_error_invalid_character,
                Toast.LENGTH_LONG).show();
			lastToast = now;
		}
	}
}
