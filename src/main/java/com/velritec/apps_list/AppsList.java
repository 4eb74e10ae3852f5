/*
 * Base view that reads app descriptions from XML streams into App objects and shows one
 * AppsListEntry row per app. Each constructor calls setup, which runs the subclass's parse() and
 * then refreshApps(), and refreshApps calls the subclass's addAppViews(). These calls happen
 * inside the superclass constructor, before subclass field initializers run. A subclass field
 * given an initializer would therefore overwrite what parse() stored.
 */
package com.velritec.apps_list;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AppsList extends LinearLayout {

    /**
     * Kept for inflating rows, resolving the package name and querying the package manager.
     */
    protected Context context;

    public AppsList(Context context) {
        super(context);
        setup(context);
    }

    public AppsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    @TargetApi(11)
    public AppsList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        this.context = context;
        parse();
        refreshApps();
    }

    /**
     * Returns every "app" element under the root, at any depth. It returns null on any parse
     * failure and closes the stream in every case.
     */
    protected NodeList parseAppXml(InputStream xml) {
        NodeList result;
        try {
            result = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement().getElementsByTagName("app");
        } catch (Exception e) {
            result = null;
        } finally {
            try {
                xml.close();
            } catch (IOException e) {
                // Nothing to do here.
            }
        }
        return result;
    }

    /**
     * Returns null when the XML could not be parsed, and otherwise a list in document order that
     * may be empty. A missing attribute reads as an empty string. The boolean flags are true only
     * for the exact value "true", and an unknown drawable name resolves to 0.
     */
    protected List<App> parseApps(InputStream xml, AppType type) {
        final List<App> result;

        NodeList appNodes = this.parseAppXml(xml);
        if (appNodes == null) {
            result = null;
        } else {
            Resources res = this.getResources();
            String packageName = this.context.getPackageName();

            result = new ArrayList<App>();
            for (int index = 0; index < appNodes.getLength(); index++) {
                Element entry = (Element)appNodes.item(index);
                App app = new App(
                    entry.getAttribute("displayName"),
                    entry.getAttribute("appName"),
                    "true".equals(entry.getAttribute("hasLongName")),
                    res.getIdentifier(entry.getAttribute("drawable"), "drawable", packageName),
                    "true".equals(entry.getAttribute("requiresDocomo")),
                    "true".equals(entry.getAttribute("hideForDocomo")),
                    type
                );
                result.add(app);
            }
        }
        return result;
    }

    protected abstract void parse();

    /**
     * Clearing first lets this be called again without duplicating rows.
     */
    public void refreshApps() {
        this.removeAllViews();
        this.addAppViews();
    }

    protected void addAppView(App app) {
        AppsListEntry entry = new AppsListEntry(context);
        entry.setApp(app);
        this.addView(entry);
    }

    protected abstract void addAppViews();

    public enum AppType {
        INTERNAL,
        EXTERNAL;
    }

    /**
     * Immutable description of one list entry. The constructor takes hasLongName before
     * background, which is not the field order.
     */
    public final static class App {
        private final String displayName;
        private final String name;
        private final AppType appType;
        private final boolean requiresDocomo;
        private final boolean hideForDocomo;
        private final boolean hasLongName;
        private final int background;

        public App(String aDisplayName, String aName, boolean aHasLongName, int aBackground, boolean aRequiresDocomo, boolean aHideForDocomo, AppType aAppType) {
            this.displayName = aDisplayName;
            this.name = aName;
            this.background = aBackground;
            this.appType = aAppType;
            this.requiresDocomo = aRequiresDocomo;
            this.hideForDocomo = aHideForDocomo;
            this.hasLongName = aHasLongName;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public String getName() {
            return this.name;
        }

        public boolean isInternal() {
            return this.appType == AppType.INTERNAL;
        }

        public int getBackground() {
            return this.background;
        }

        public boolean hasLongName() {
            return this.hasLongName;
        }

        public boolean requiresDocomo() {
            return this.requiresDocomo;
        }

        public boolean hideForDocomo() {
            return this.hideForDocomo;
        }
    }
}
