/*
 * Supplies the current user's info, cached in this class's preferences and refreshed from the app
 * server. loadUserInfo answers from the cache at once when it can, and it always starts a server
 * request whose result is saved to the cache. The caller hears the server result only when the
 * cache was empty. loadUserInfo calls loadAndSaveUserInfoFromMuzyServer, which saves on success
 * and in turn calls loadUserInfoFromMuzyServer, which makes the request and parses the reply.
 */
package com.velritec.frankly;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velritec.MuzyAsyncHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoProvider {

	/**
	 * A separate preferences file from FranklyHelper's, though the key string is the same, so the
	 * two stored copies do not overwrite each other.
	 */
	private static final String PREF_NAME = "UserInfoProvider_Prefs";
	private static final String KEY_USER_INFO = "frankly_user_info";

	private Context mContext;

	public UserInfoProvider(Context context) {
		mContext = context;
	}

	public void loadUserInfo(final UserInfoCallback callback) {
		UserInfo userInfo = loadSavedUserInfo();
		boolean notified = false;
		if (userInfo != null) {
			callback.userInfoObtained(userInfo);
			notified = true;
		}
		// notified is reassigned, so the anonymous callback cannot capture it and reads this final
		// copy instead. The copy fixes whether the caller was already answered, so the caller is
		// called at most once per loadUserInfo.
		final boolean fNotified = notified;
		loadAndSaveUserInfoFromMuzyServer(new UserInfoCallback() {
			@Override
			public void userInfoObtained(UserInfo userInfo) {
				if (!fNotified) {
					callback.userInfoObtained(userInfo);
				}
			}

			@Override
			public void userInfoFetchFailed() {
				if (!fNotified) {
					callback.userInfoFetchFailed();
				}
			}
		});
	}

	private void loadAndSaveUserInfoFromMuzyServer(final UserInfoCallback callback) {
		loadUserInfoFromMuzyServer(new UserInfoCallback() {
			@Override
			public void userInfoObtained(UserInfo userInfo) {
				saveUserInfo(userInfo);
				callback.userInfoObtained(userInfo);
			}

			@Override
			public void userInfoFetchFailed() {
				callback.userInfoFetchFailed();
			}
		});
	}

	private void loadUserInfoFromMuzyServer(final UserInfoCallback callback) {
		MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(mContext);
		String requestUrl = "https://app-backend.example/mobile_app/user_settings";
		client.get(requestUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				boolean success = false;
				try {
					JSONObject json = new JSONObject(response);
					// A reply that parses but lacks success set to true is reported as a failure,
					// the same as text that does not parse. Missing fields become empty strings
					// through optString.
					if (json.optBoolean("success")) {
						UserInfo userInfo = new UserInfo();
						userInfo.userEmail = json.optString("email");
						userInfo.userName = json.optString("username");
						userInfo.avatarUrl = json.optString("photo_url");
						callback.userInfoObtained(userInfo);
						success = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (!success) {
					callback.userInfoFetchFailed();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				callback.userInfoFetchFailed();
			}
		});
	}

	private void saveUserInfo(UserInfo userInfo) {
		SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		String jsonUserInfo = userInfo.serializeToJSON();
		editor.putString(KEY_USER_INFO, jsonUserInfo);
		editor.apply();
	}

	private UserInfo loadSavedUserInfo() {
		SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String jsonUserInfo = sharedPref.getString(KEY_USER_INFO, null);
		UserInfo result = null;
		if (jsonUserInfo != null) {
			result = UserInfo.FACTORY.deserializeFromJSON(jsonUserInfo);
		}
		return result;
	}

	public static void clearSavedUserInfo(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(KEY_USER_INFO);
		editor.apply();
	}

	public interface UserInfoCallback {
		void userInfoObtained(UserInfo userInfo);

		void userInfoFetchFailed();
	}

}
