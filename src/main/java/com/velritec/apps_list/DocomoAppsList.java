/*
 * List that reads the docomo_send_to_apps raw resource as EXTERNAL apps. It adds a row for each
 * app in file order, with no installed check and no flag filtering.
 */
package com.velritec.apps_list;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import com.velritec.R;

import java.io.InputStream;
import java.util.List;

public class DocomoAppsList extends AppsList {

    private List<App> docomoApps;

    public DocomoAppsList(Context context) {
        super(context);
    }

    public DocomoAppsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public DocomoAppsList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void parse() {
        // Runs from the AppsList constructor, before this class's constructor body.
        InputStream docomoInputStream = this.getResources().openRawResource(R.raw.docomo_send_to_apps);
        this.docomoApps = this.parseApps(docomoInputStream, AppType.EXTERNAL);
    }

    @Override
    protected void addAppViews() {
        for (App app : this.docomoApps) {
            this.addAppView(app);
        }
    }
}
