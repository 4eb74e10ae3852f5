/*
 * Shows two lists loaded from the internal_apps and external_apps raw resources. Internal apps are
 * filtered by the showDocomo() setting and their two flags. External apps appear only if
 * installed, or in edit mode. After a parsed external list, the apps_list_more_apps layout is
 * appended as the last child.
 */
package com.velritec.apps_list;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.velritec.MuzyApplication;
import com.velritec.R;

import java.io.InputStream;
import java.util.List;

public class MuzyAppsList extends AppsList {

    private List<App> internalApps;
    private List<App> externalApps;

    public MuzyAppsList(Context context) {
        super(context);
    }

    public MuzyAppsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public MuzyAppsList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void parse() {
        InputStream internalInputStream = this.getResources().openRawResource(R.raw.internal_apps);
        this.internalApps = this.parseApps(internalInputStream, AppType.INTERNAL);

        InputStream externalInputStream = this.getResources().openRawResource(R.raw.external_apps);
        this.externalApps = this.parseApps(externalInputStream, AppType.EXTERNAL);
    }

    @Override
    protected void addAppViews() {
        if (this.internalApps != null) {
            for (App app : this.internalApps) {
                // When showDocomo() is true, apps flagged hideForDocomo are skipped; otherwise
                // apps flagged requiresDocomo are skipped. An app with both flags set is never
                // shown.
                if (MuzyApplication.showDocomo()) {
                    if (!app.hideForDocomo()) {
                        this.addAppView(app);
                    }
                } else {
                    if (!app.requiresDocomo()) {
                        this.addAppView(app);
                    }
                }
            }
        }
        if (this.externalApps != null) {
            for (App app : this.externalApps) {
                // In edit mode every external app is listed without querying the package manager.
                if (this.isInEditMode() || this.isInstalled(app)) {
                    this.addAppView(app);
                }
            }
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.apps_list_more_apps, this);
        }
    }

    /**
     * Counts a package as installed only if it has a launch intent, so an installed package
     * without a launcher activity is treated as absent.
     */
    private boolean isInstalled(App app) {
        return this.context.getPackageManager().getLaunchIntentForPackage(app.getName()) != null;
    }

}
