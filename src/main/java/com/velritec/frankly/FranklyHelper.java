/*
 * Keeps the Frankly profile in step with user info from the app's own server.
 * associateCurrentUserWithFranklyIfNeeded gets info from UserInfoProvider, and
 * updateUserInfoIfNeeded compares it with the copy saved in this class's preferences. Only when
 * they differ does UpdateTask, on a background thread, download the avatar, upload it to Frankly,
 * set the display name and then save the new info. A failed update leaves the old saved copy, so
 * the next call tries again. signOutFromFrankly clears the SDK state and both saved copies.
 */
package com.velritec.frankly;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.service.UserManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FranklyHelper {

	private static final String PREF_NAME = "FranklyHelper_Prefs";
	private static final String KEY_USER_INFO = "frankly_user_info";

	public static void signOutFromFrankly(Context context) {
		FranklySdk.clear();
		UserInfoProvider.clearSavedUserInfo(context);
		clearSavedUserInfo(context);
	}

	public static void associateCurrentUserWithFranklyIfNeeded(final Context context) {
		UserInfoProvider userInfoProvider = new UserInfoProvider(context);
		userInfoProvider.loadUserInfo(new UserInfoProvider.UserInfoCallback() {
			@Override
			public void userInfoObtained(UserInfo userInfo) {
				updateUserInfoIfNeeded(userInfo, context);
			}

			@Override
			public void userInfoFetchFailed() {
			}
		});
	}

	public static void updateUserInfoIfNeeded(UserInfo userInfo, Context context) {
		UserInfo savedUserInfo = loadSavedUserInfo(context);
		// With nothing saved, savedUserInfo is null and equals returns false, so an update starts.
		// Otherwise equals reads userInfo's three fields, which must then not be null.
		if (!userInfo.equals(savedUserInfo)) {
			new UpdateTask(context).execute(userInfo);
		}
	}

	private static void saveUserInfo(UserInfo userInfo, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		String jsonUserInfo = userInfo.serializeToJSON();
		editor.putString(KEY_USER_INFO, jsonUserInfo);
		editor.apply();
	}

	private static UserInfo loadSavedUserInfo(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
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

	private static class UpdateTask extends AsyncTask<UserInfo, Void, Void> {

		Context mContext;

		public UpdateTask(Context context) {
			mContext = context.getApplicationContext();
		}

		@Override
		protected Void doInBackground(UserInfo... params) {
			// Only the first UserInfo passed to execute is used.
			UserInfo userInfo = params[0];
			try {
				// The steps run in sequence, and an exception at any point skips everything after
				// it, including saveUserInfo.
				Authenticator authenticator = Authenticator.getInstance(mContext);
				long appUserId = authenticator.getAppUserId();
				UserManager userManager = UserManager.getInstance(mContext);
				User user = userManager.get(appUserId);
				URL url = new URL(userInfo.avatarUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				Bitmap bitmap;
				// The stream and the connection are released whether the decode succeeds or not.
				try {
					bitmap = BitmapFactory.decodeStream(input);
				} finally {
					input.close();
					connection.disconnect();
				}
				Intent intent = new Intent();
				// decodeStream returns null for data it cannot decode, and that null is what goes
				// into the extra.
				intent.putExtra("data", bitmap);
				String avatarUrl = userManager.uploadUserAvatar(mContext, intent);
				user.setAvatarImageUrlString(avatarUrl);
				user.setDisplayName(userInfo.userName);
				userManager.update(user);
				// Saved last, so the stored copy only reflects info that has reached Frankly.
				FranklyHelper.saveUserInfo(userInfo, mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

}
