/*
 * Robolectric tests of the home screen's apps bar, each starting with anna signed in. A test
 * builds MainActivity, finds bar entries by the text of their label view and clicks them. It then
 * checks the intents that the activity's shadow recorded. An external app is faked by registering
 * a launcher activity with the shadow package manager before the screen is built. The
 * launch-report test reads the stub server's launch log before the click and waits until its count
 * for the pressed app grows.
 */
package com.velritec;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velritec.apps.ThoughtsAppActivity;
import com.velritec.apps_list.AppsList;
import com.velritec.apps_list.AppsListEntry;
import com.velritec.apps_list.MoreAppsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppsBarJobsTest {
    /**
     * Package of the faked external app; the first test expects it on the bar as "Sketch", after
     * the built-in entries.
     */
    private static final String SKETCH = "com.example.sketchpad";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StubSession.signIn(app, "anna", "anna-pass");
    }

    /**
     * Registers pkg + ".Main" with a MAIN/LAUNCHER filter so that queries for launchable apps find
     * the package; addActivityIfNotPresent keeps a second call from adding the activity twice.
     */
    private void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** The button of the app with this label on the apps bar (null: not there). */
    private static View button(AppsList bar, String label) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View entry = bar.getChildAt(i);
            if (entry instanceof AppsListEntry && ((TextView) entry.findViewById(R.id.text)).getText().toString().equals(label)) {
                return ((ViewGroup) entry).getChildAt(0);
            }
        }
        return null;
    }

    private static List<String> labels(AppsList bar) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof AppsListEntry) labels.add(((TextView) bar.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return labels;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls walk the started
     * intents in order and give null once none are left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appsBarStartsAnAppAndRemembersTheExternalOneForTheNextSharedImage() throws Exception {
        install(SKETCH);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        AppsList bar = (AppsList) home.get().findViewById(R.id.appsList);
        assertEquals(Arrays.asList("Camera", "Gallery", "Thoughts", "Photo Editor", "Photobox", "Sketch"), labels(bar));

        button(bar, "Thoughts").performClick();
        assertEquals(ThoughtsAppActivity.class.getName(), next(home.get()).getComponent().getClassName());

        // Pressing the external app both launches it and records it, so the image shared through
        // newIntent below opens PostingActivity tagged "external:" plus its package.
        button(bar, "Sketch").performClick();
        assertEquals(SKETCH, next(home.get()).getComponent().getPackageName());
        home.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, StubSession.image(app, Color.CYAN)));
        Intent posting = next(home.get());
        assertEquals(PostingActivity.class.getName(), posting.getComponent().getClassName());
        assertEquals("external:" + SKETCH, posting.getStringExtra("appName"));
    }

    @Test
    public void moreAppsOpensAnInstalledAppOrTheStorePage() {
        install(SKETCH);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppsList bar = (AppsList) home.findViewById(R.id.appsList);
        // The bar's last child opens MoreAppsActivity, and that intent is replayed to build the
        // screen.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        MoreAppsActivity more = Robolectric.buildActivity(MoreAppsActivity.class, next(home)).setup().get();
        TableLayout table = (TableLayout) more.findViewById(R.id.moreAppsTable);
        assertEquals(5, table.getChildCount()); // three apps, two dividers

        // Row 2 is an app that is not installed, so its store page is opened; row 4 is the
        // installed package, which is launched directly.
        table.getChildAt(2).performClick();
        Intent store = next(more);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.collagemaker", store.getDataString());
        table.getChildAt(4).performClick();
        assertEquals(SKETCH, next(more).getComponent().getPackageName());
    }

    @Test
    @Config(qualifiers = "mcc440-mnc10")
    public void docomoVariantReportsAppLaunches() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The count is taken before the click because the report reaches the server
        // asynchronously; await polls until the log holds one more.
        int before = launches("Gallery");
        button((AppsList) home.findViewById(R.id.appsList), "Gallery").performClick();
        StubSession.await(() -> launches("Gallery") > before);
    }

    /**
     * Counts entries of the server's "launches" array whose "app" equals appName; for example,
     * [{"app":"Gallery"},{"app":"Camera"},{"app":"Gallery"}] gives 2 for "Gallery". Any parse or
     * network failure fails the test.
     */
    private int launches(String appName) {
        try {
            JSONArray all = new JSONObject(StubSession.get(app, "http://app.example/stub/app_launches")).getJSONArray("launches");
            int n = 0;
            for (int i = 0; i < all.length(); i++) if (appName.equals(all.getJSONObject(i).getString("app"))) n++;
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
