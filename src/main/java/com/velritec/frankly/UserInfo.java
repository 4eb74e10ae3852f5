/*
 * Holds a user's name, email and avatar URL, with JSON conversion for storing them in preferences
 * and value equality for detecting changes. FACTORY is a shared empty instance used to call
 * deserializeFromJSON, which returns a new object rather than filling FACTORY.
 */
package com.velritec.frankly;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	public String userName;
	public String userEmail;
	public String avatarUrl;

	private static final String PARAM_USER_NAME = "user_name";
	private static final String PARAM_USER_EMAIL = "user_email";
	private static final String PARAM_AVATAR_URL = "avatar_url";

	public static final UserInfo FACTORY = new UserInfo();

	public String serializeToJSON() {
		JSONObject jsonUser = new JSONObject();
		try {
			// Null fields are left out of the JSON rather than written as null.
			if (userName != null) {
				jsonUser.put(PARAM_USER_NAME, userName);
			}
			if (userEmail != null) {
				jsonUser.put(PARAM_USER_EMAIL, userEmail);
			}
			if (avatarUrl != null) {
				jsonUser.put(PARAM_AVATAR_URL, avatarUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonUser.toString();
	}

	public UserInfo deserializeFromJSON(String jsonString) {
		UserInfo result = null;
		try {
			JSONObject json = new JSONObject(jsonString);
			result = new UserInfo();
			// optString turns a missing key into an empty string, so a field that was null when
			// saved comes back as "". Invalid JSON makes the method return null.
			result.userName = json.optString(PARAM_USER_NAME);
			result.userEmail = json.optString(PARAM_USER_EMAIL);
			result.avatarUrl = json.optString(PARAM_AVATAR_URL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other != null) {
			if (other == this) {
				result = true;
			} else if (other instanceof UserInfo) {
				UserInfo otherInfo = (UserInfo) other;
				if (userName.equals(otherInfo.userName) &&
						userEmail.equals(otherInfo.userEmail) &&
						avatarUrl.equals(otherInfo.avatarUrl)) {
					result = true;
				}
			}
		}
		return result;
	}
}
