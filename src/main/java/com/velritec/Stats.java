/*
 * Posts an app-launch report with the app's name to a fixed endpoint, only when
 * MuzyApplication.showDocomo() is true, passing null as the response handler.
 */
package com.velritec;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.velritec.apps_list.AppsList;

public class Stats {

    private static final String DOCOMO_APP_LAUNCH_URL = "https://app.example/docomo/app_launched";

    public static void recordAppLaunch(Context context, AppsList.App app) {
        if (MuzyApplication.showDocomo()) {
            RequestParams params = new RequestParams("app", app.getName());

            MuzyAsyncHttpClient httpClient = new MuzyAsyncHttpClient(context.getApplicationContext());
            httpClient.post(DOCOMO_APP_LAUNCH_URL, params, null);
        }
    }

}
