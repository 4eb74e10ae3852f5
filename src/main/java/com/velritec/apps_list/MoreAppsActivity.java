/*
 * Screen that reads the external_apps raw XML and adds a table row for each "app" element, with
 * description text and a divider between rows. Each row is tagged with an AppEntry. appPressed
 * reads that tag, sends an event through FlurryUtil and hands the app name to
 * Utils.externalAppPressed.
 */
package com.velritec.apps_list;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velritec.MuzyActivity;
import com.velritec.R;
import com.velritec.Utils;
import com.velritec.flurry.FlurryUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MoreAppsActivity extends MuzyActivity {

    private TableLayout moreAppsTable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_apps);

        moreAppsTable = (TableLayout) findViewById(R.id.moreAppsTable);

        InputStream source = getResources().openRawResource(R.raw.external_apps);
        // Any exception during parsing or row building is swallowed. Rows added before the failure
        // stay on screen.
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
            NodeList apps = document.getDocumentElement().getElementsByTagName("app");
            for (int i = 0; i < apps.getLength(); i++) {
                // A divider goes before every row but the first, so n apps give n − 1 dividers.
                if (i > 0) {
                    this.addDivider();
                }
                Element app = (Element) apps.item(i);
                this.addApp(
                    app.getAttribute("displayName"),
                    app.getAttribute("appName"),
                    app.getAttribute("description"),
                    this.getResources().getIdentifier(app.getAttribute("drawable"), "drawable", this.getPackageName())
                );
            }
        } catch (Exception e) {
            // Nothing to do here.
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    // Nothing to do here.
                }
            }
        }

    }

    /**
     * Expects a view whose tag is an AppEntry, as set in addApp.
     */
    public void appPressed(View view) {
        AppEntry app = (AppEntry) view.getTag();
        FlurryUtil.sendEventWithParams("AppListView:AddApp:Action", "Type", app.displayName);
        Utils.externalAppPressed(this, app.appName);
    }

    private void addDivider() {
        // Inflating with a parent attaches the divider to the table at once.
        getLayoutInflater().inflate(R.layout.more_apps_divider, moreAppsTable);
    }

    private void addApp(String displayName, String appName, String description, int background) {
        // Inflated without a parent, so the layout_ attributes of the root are ignored and the
        // table applies its default row parameters on addView.
        View appEntry = getLayoutInflater().inflate(R.layout.more_apps_entry, null);

        appEntry.setTag(new AppEntry(displayName, appName));

        ImageView image = (ImageView) appEntry.findViewById(R.id.image);
        image.setBackgroundResource(background);

        TextView displayNameView = (TextView) appEntry.findViewById(R.id.displayName);
        displayNameView.setText(displayName);

        TextView descriptionView = (TextView) appEntry.findViewById(R.id.description);
        descriptionView.setText(description);

        moreAppsTable.addView(appEntry);
    }

    /**
     * Holds displayName for the event parameter and appName for launching.
     */
    private class AppEntry {
        public AppEntry(String displayName, String appName) {
            this.displayName = displayName;
            this.appName = appName;
        }
        String displayName;
        String appName;
    }
}
