/*
 * Launches MainActivity with the package's launcher intent under Robolectric and checks what the
 * user sees first. When nobody is signed in, MainActivity starts IntroScreenActivity for a result
 * and loads nothing in its WebView. The intro's result then decides whether MainActivity finishes
 * or loads the recent feed. When a session is already stored, MainActivity shows the feed switch,
 * the app list and the feed straight away. The session is written directly into the "auth"
 * preferences, so signIn has to run before launch for the signed-in path. Two tests run under the
 * mcc440-mnc10 qualifier, where extra intro buttons, menu items and apps appear.
 */
package com.velritec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.velritec.auth.IntroScreenActivity;
import com.velritec.auth.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting the program: MainActivity launched as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The WebView is expected to load this URL when a session is present at launch and after the
     * intro screen returns RESULT_OK.
     */
    private static final String RECENT_FEED = "https://photoapp.example/mobile_app/recent";

    private Application app;

    @Before
    public void setUp() {
        // Robolectric gives each test a new application with empty preferences, so sessions
        // written by signIn do not carry over between tests.
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity launch() {
        // The package manager's launch intent gives MainActivity the same action and category as a
        // start from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume and makes the window visible, so isShown checks
        // work on the result.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private void signIn() {
        // Sets the two keys that make up a stored session. commit() writes synchronously, so the
        // values are in place before a launch later in the same test.
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putBoolean("loggedIn", true).putInt("userId", 1).commit();
    }

    private static String lastLoadedUrl(Activity activity) {
        // Robolectric's WebView shadow records the URL of the latest loadUrl call, or null if none
        // was made.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * Collects texts depth first, in layout order. A view counts only if it is of the given type
     * and isShown() is true, meaning it and all its ancestors are visible. The children of a
     * matching view are not visited. For example, an intro window with three visible Buttons
     * yields their three labels in order.
     */
    private static List<String> shownTexts(View view, Class<? extends TextView> type) {
        List<String> texts = new ArrayList<String>();
        if (type.isInstance(view) && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return texts;
    }

    private IntroScreenActivity openIntroScreen(MainActivity main) {
        // getNextStartedActivityForResult takes the intent off the shadow's queue, so a second
        // call on the same activity returns null.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroScreenActivity.class.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(IntroScreenActivity.class, next.intent).setup().get();
    }

    @Test
    public void nobodySignedInOpensTheIntroScreenWithItsSignInButtons() {
        MainActivity main = launch();
        IntroScreenActivity intro = openIntroScreen(main);

        // List equality compares position by position, so the three buttons must appear in exactly
        // this layout order.
        assertEquals(Arrays.asList(app.getString(R.string.auth_facebook_connect), app.getString(R.string.auth_sign_in),
                app.getString(R.string.auth_sign_up)), shownTexts(intro.getWindow().getDecorView(), Button.class));
        // null shows that no feed was loaded while signed out.
        assertNull(lastLoadedUrl(main));
    }

    @Test
    public void theSignInButtonOpensSignIn() {
        IntroScreenActivity intro = openIntroScreen(launch());
        // Each touchable view is cast to Button, so this test relies on the intro having no other
        // touchable views.
        for (View button : intro.getWindow().getDecorView().getTouchables()) {
            if (app.getString(R.string.auth_sign_in).equals(((Button) button).getText().toString())) {
                button.performClick();
            }
        }
        assertEquals(SignInActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheIntroScreenSignedOutClosesTheApp() {
        MainActivity main = launch();
        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        // Feeds back the result of leaving the intro screen without signing in.
        shadowOf(main).receiveResult(intro.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void signingInOnTheIntroScreenShowsTheFeed() {
        MainActivity main = launch();
        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        // The session is stored before the OK result is delivered, so it is in place when
        // MainActivity handles that result.
        signIn();
        shadowOf(main).receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
        assertEquals(RECENT_FEED, lastLoadedUrl(main));
    }

    @Test
    public void signedInShowsTheHomeScreen() {
        signIn();
        MainActivity main = launch();

        // With a stored session, nothing is started in front of MainActivity.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The feed switch is the action bar's custom view, not part of the content layout, so it
        // is looked up there.
        View feedSwitch = main.getSupportActionBar().getCustomView();
        View recent = feedSwitch.findViewById(R.id.feedSwitchButtonRecent);
        View popular = feedSwitch.findViewById(R.id.feedSwitchButtonPopular);
        assertTrue(recent.isShown() && popular.isShown());
        // the feed shown is the disabled one
        assertFalse(recent.isEnabled());
        assertTrue(popular.isEnabled());
        // The expected visible app labels, in layout order, ending with the "more apps" entry.
        assertEquals(Arrays.asList("Camera", "Gallery", "Thoughts", "Photo Editor", "Photobox", app.getString(R.string.more_apps)),
                shownTexts(main.findViewById(R.id.appsList), TextView.class));
        assertEquals(RECENT_FEED, lastLoadedUrl(main));

        // The click loads the popular feed and swaps which of the two buttons is enabled.
        popular.performClick();
        assertEquals("https://photoapp.example/mobile_app/popular", lastLoadedUrl(main));
        assertTrue(recent.isEnabled());
        assertFalse(popular.isEnabled());
    }

    @Test
    public void theDeleteAccountItemIsHiddenOutsideTheDocomoVariant() {
        signIn();
        RoboMenu menu = new RoboMenu(app);
        // onCreateOptionsMenu is called directly on a RoboMenu so that the item's visibility can
        // be read.
        launch().onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_delete_account).isVisible());
    }

    @Test
    @Config(qualifiers = "mcc440-mnc10")
    public void theDocomoVariantOffersItsLoginDeleteAccountAndApps() {
        // The qualifier sets the test configuration's mobile country and network codes, and
        // MuzyApplication.showDocomo() is expected to return true for them.
        assertTrue(MuzyApplication.showDocomo());
        IntroScreenActivity intro = openIntroScreen(launch());
        // Four buttons here against three in the default configuration. The extra one is
        // docomo_login.
        assertEquals(4, shownTexts(intro.getWindow().getDecorView(), Button.class).size());
        assertTrue(intro.findViewById(R.id.docomo_login).isShown());

        signIn();
        // A second launch in the same test, now with a session, checks this configuration's menu
        // and app list.
        MainActivity main = launch();
        RoboMenu menu = new RoboMenu(app);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_delete_account).isVisible());
        assertTrue(shownTexts(main.findViewById(R.id.appsScrollView), TextView.class).contains("Photo Collection"));
    }
}
