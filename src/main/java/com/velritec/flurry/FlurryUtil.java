/*
 * Sends analytics events to FlurryAgent, each carrying PARAMETER_APP set to VALUE_ANDROID. Both
 * public entry points end in sendEvent(String, Map), which replaces a null map with an empty one,
 * adds that pair and logs the event. sendEventWithParams first turns an even-length list of
 * strings into the map.
 */
package com.velritec.flurry;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FlurryUtil {
	private static final String LOG_TAG = FlurryUtil.class.getSimpleName();

	public static void sendEvent(String eventName) {
		sendEvent(eventName, null);
	}

	public static void sendEvent(String eventName, Map<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		// The caller's own map is changed in place: it gains the App key, and any App value it
		// held is replaced.
		params = addDefaultParams(params);
		FlurryAgent.logEvent(eventName, params);
	}

	public static void sendEventWithParams(String eventName, String... paramList) {
		final int paramSize = paramList.length;
		if (paramSize == 0 || paramSize % 2 != 0) {
			throw new IllegalArgumentException("Parameter list must contain key value pares");
		}
		final Map<String, String> params = new HashMap<String, String>();
		// Pairs are read in order. For example ("Type", "Camera", "Mode", "on") gives n = 2 and
		// the entries Type=Camera and Mode=on.
		int n = paramSize / 2;
		for (int i = 0; i < n; i++) {
			int j = i * 2;
			String key = paramList[j];
			String value = paramList[j + 1];
			params.put(key, value);
		}
		sendEvent(eventName, params);
	}

	private static Map<String, String> addDefaultParams(Map<String, String> params) {
		params.put(FlurryData.PARAMETER_APP, FlurryData.VALUE_ANDROID);
		return params;
	}

	private static void printLog(String eventName, Map<String, String> params) {
		final String log = String.format(Locale.US, "Event\nname: %1$s\nparams: %2$s", eventName, params.toString());
		Log.d(LOG_TAG, log);
	}
}
