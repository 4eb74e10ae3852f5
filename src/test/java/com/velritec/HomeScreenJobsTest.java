/*
 * Robolectric tests of MainActivity's home-screen jobs, run against the stub server. Most tests
 * sign in, launch MainActivity and then do one of three things: feed URLs to the web view's
 * client, select items of an options menu built into a RoboMenu, or click views found by id.
 * Results are checked through intents recorded by the activity's shadow, saved preferences, toasts
 * or the server's answers. Requests made as another user, or as the new account outside the app,
 * go through http, whose session cookie is passed back in later calls. webCookie reads what the
 * web view would send.
 */
package com.velritec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.sydania.franklysdk.app.RoomListActivity;
import com.velritec.auth.IntroScreenActivity;
import com.velritec.messages.ConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.velritec.StubSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's jobs, run from MainActivity against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobsTest {
    private static final String SITE = "https://photoapp.example";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** A new account (made outside the app), signed in through the app; returns its username. */
    String signUp() throws Exception {
        // "t" plus nanoTime modulo 10^12 in base 36 gives a fresh name on each run, of at most
        // eight digits; for example, 123456789 becomes "21i3v9", so the name is "t21i3v9".
        String name = "t" + Long.toString(System.nanoTime() % 1000000000000L, 36);
        // The account is created directly on the server; %40 is the URL-encoded "@", and the
        // password "secret-" + name is the one later sign-ins in these tests rebuild.
        http("POST", "https://service.example/mobile_auth", null, "username=" + name + "&email=" + name + "%40example.com&password=secret-" + name);
        StubSession.signIn(app, name, "secret-" + name);
        return name;
    }

    MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    MainActivity launch() {
        // Uses the package's launcher intent, as a tap on the app icon would.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** A request of another user or of the test itself, outside the app. */
    static String http(String method, String url, String cookie, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                body.write(b, 0, n);
            }
        }
        String set = c.getHeaderField("Set-Cookie");
        // getHeaderField gives only the last Set-Cookie header when several are sent.
        return set != null ? set.split(";")[0] : body.toString("UTF-8");
    }

    /** The cookies a web view sends to the host: Robolectric's cookie manager matches hosts only, so the parent domains are asked too. */
    static String webCookie(String host) {
        for (String h = host; h.length() > 0; h = h.replaceFirst("^[^.]*\\.?", "")) {
            String c = CookieManager.getInstance().getCookie("http://" + h + "/");
            if (c != null) {
                return c;
            }
        }
        return "";
    }

    static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * The loading spinner is the ProgressBar child of the frame; the test fails when there is
     * none.
     */
    static View spinner(Activity activity) {
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.FrameLayout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof ProgressBar) {
                return frame.getChildAt(i);
            }
        }
        throw new AssertionError("no spinner");
    }

    /**
     * Asserts that the intent targets InternalLinkActivity before returning its "params" bundle,
     * which holds "url" and "name".
     */
    static Bundle params(Intent intent) {
        assertEquals(InternalLinkActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getBundleExtra("params");
    }

    /** Selects the options menu item with that title, as MainActivity matches them. */
    static void click(Activity activity, RoboMenu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no menu item " + activity.getString(title));
    }

    @Test
    public void theFeedCarriesTheSessionAndItsBridgeLinksWork() throws Exception {
        StubSession.signIn(app, "anna", "anna-pass");
        MainActivity main = launch();
        // The feed starts on the recent page with the spinner shown until the page's ready link
        // arrives.
        assertEquals(SITE + "/mobile_app/recent", loadedUrl(main));
        assertEquals(View.VISIBLE, spinner(main).getVisibility());

        // the page the web view gets with its cookies is anna's (only a signed-in reader may like)
        String page = http("GET", SITE + "/mobile_app/recent", webCookie("photoapp.example"), null);
        assertTrue(page.contains("muzybridge://load_url?url=https%3A%2F%2Fphotoapp.example%2Fmobile_app%2Flike%2F"));
        Map<String, String> links = new LinkedHashMap<String, String>(); // the first link of each bridge host
        Matcher m = Pattern.compile("\"(muzybridge://([a-z_]+)[^\"]*)\"").matcher(page);
        while (m.find()) {
            if (!links.containsKey(m.group(2))) {
                links.put(m.group(2), m.group(1).replace("&amp;", "&"));
            }
        }
        WebView webView = webView(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(main);

        // The ready link is consumed (true) and hides the spinner.
        assertTrue(client.shouldOverrideUrlLoading(webView, links.get("ready")));
        assertEquals(View.GONE, spinner(main).getVisibility());

        Uri link = Uri.parse(links.get("open"));
        client.shouldOverrideUrlLoading(webView, link.toString());
        // open starts InternalLinkActivity with url and name copied from the link's query.
        Bundle open = params(shadow.getNextStartedActivity());
        assertEquals(link.getQueryParameter("url"), open.getString("url"));
        assertEquals(link.getQueryParameter("name"), open.getString("name"));

        link = Uri.parse(links.get("message"));
        client.shouldOverrideUrlLoading(webView, link.toString());
        // message opens ConversationActivity, with id parsed as an int into user_id and title
        // passed as username.
        Intent message = shadow.getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(Integer.parseInt(link.getQueryParameter("id")), message.getIntExtra("user_id", 0));
        assertEquals(link.getQueryParameter("title"), message.getStringExtra("username"));

        client.shouldOverrideUrlLoading(webView, links.get("open_url"));
        // open_url leaves the app with the help page, and open_app_store opens the store page of
        // its app_name.
        assertEquals(Uri.parse(SITE + "/mobile_app/help"), shadow.getNextStartedActivity().getData());
        link = Uri.parse(links.get("open_app_store"));
        client.shouldOverrideUrlLoading(webView, link.toString());
        assertEquals("market://details?id=" + link.getQueryParameter("app_name"), shadow.getNextStartedActivity().getDataString());

        // scroll_to_top starts nothing; load_url loads its url parameter in the same web view.
        client.shouldOverrideUrlLoading(webView, links.get("scroll_to_top"));
        assertNull(shadow.getNextStartedActivity());
        client.shouldOverrideUrlLoading(webView, links.get("load_url"));
        assertEquals(Uri.parse(links.get("load_url")).getQueryParameter("url"), loadedUrl(main));

        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Velritec");
        // list() is null while the Velritec folder does not exist, so both the count and the await
        // allow for that; confirming the dialog must add exactly one file.
        int saved = pictures.exists() ? pictures.list().length : 0;
        client.shouldOverrideUrlLoading(webView, links.get("save_image"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> pictures.list() != null && pictures.list().length == saved + 1);

        main.findViewById(R.id.feedSwitchButtonPopular).performClick();
        assertEquals(SITE + "/mobile_app/popular", loadedUrl(main));
    }

    @Test
    public void nonBridgeLinksLeaveTheApp() throws Exception {
        StubSession.signIn(app, "anna", "anna-pass");
        MainActivity main = launch();
        WebView webView = webView(main);
        // A URL that is not a bridge link is consumed and opened outside the app, while the web
        // view stays on the recent feed.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SITE + "/mobile_app/help"));
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(SITE + "/mobile_app/help", out.getDataString());
        assertEquals(SITE + "/mobile_app/recent", loadedUrl(main));
    }

    @Test
    public void aLoadErrorShowsTheErrorViewAndTryAgainReloads() throws Exception {
        StubSession.signIn(app, "anna", "anna-pass");
        MainActivity main = launch();
        WebView webView = webView(main);
        View tryAgain = main.findViewById(R.id.tryAgainButton);
        View errorView = (View) tryAgain.getParent();

        // After the error, the page is blanked, the spinner is hidden and the error view
        // (try-again's parent) is shown; try-again then reverses all three.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", SITE + "/mobile_app/recent");
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, spinner(main).getVisibility());
        assertEquals("about:blank", loadedUrl(main));

        tryAgain.performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(View.VISIBLE, spinner(main).getVisibility());
        assertEquals(SITE + "/mobile_app/recent", loadedUrl(main));
    }

    @Test
    public void scrollingSwapsTheSwitchForBackToTop() throws Exception {
        StubSession.signIn(app, "anna", "anna-pass");
        MainActivity main = launch();
        View bar = main.getSupportActionBar().getCustomView();
        View recent = bar.findViewById(R.id.feedSwitchButtonRecent);
        View backToTop = bar.findViewById(R.id.backToTopView);

        // Scrolling down to 300 hides the feed switch and shows back-to-top; pressing that returns
        // to 0 and swaps them back.
        webView(main).scrollTo(0, 300);
        assertEquals(View.GONE, recent.getVisibility());
        assertEquals(View.VISIBLE, backToTop.getVisibility());

        backToTop.performClick();
        assertEquals(0, webView(main).getScrollY());
        assertEquals(View.VISIBLE, recent.getVisibility());
        assertEquals(View.GONE, backToTop.getVisibility());
    }

    @Test
    public void theCountersShowTheServersCountsAndHideAtZero() throws Exception {
        String name = signUp();
        // Anna signs in outside the app, and her cookie lets her follow the new user and message
        // them by the userId that sign-in saved in the "auth" preferences.
        String anna = http("POST", "https://service.example/mobile_auth", null, "login=anna&password=anna-pass");
        http("GET", SITE + "/mobile_app/follow/" + name, anna, null); // a notification for the new user
        int me = app.getSharedPreferences("auth", Context.MODE_PRIVATE).getInt("userId", 0);
        http("POST", SITE + "/mobile_app/conversation_create_message", anna, "id=" + me + "&body=hello");

        MainActivity main = launch();
        RoboMenu menu = new RoboMenu(app);
        main.onCreateOptionsMenu(menu);
        TextView notes = (TextView) menu.findItem(R.id.action_notifications).getActionView().findViewById(R.id.button_counter);
        TextView messages = (TextView) menu.findItem(R.id.action_messages).getActionView().findViewById(R.id.button_counter);
        click(main, menu, R.string.menu_reload_feed); // polls again
        // The counts arrive asynchronously, so the test waits until both counters are visible and
        // then expects one of each.
        await(() -> notes.getVisibility() == View.VISIBLE && messages.getVisibility() == View.VISIBLE);
        assertEquals("1", notes.getText().toString());
        assertEquals("1", messages.getText().toString());

        // read elsewhere: the next poll answers 0
        String mine = http("POST", "https://service.example/mobile_auth", null, "login=" + name + "&password=secret-" + name);
        // The new user's own cookie is used to open its notifications and the conversation, after
        // which both counters must hide.
        http("GET", SITE + "/mobile_app/own", mine, null);
        http("GET", SITE + "/mobile_app/conversation/1", mine, null);
        click(main, menu, R.string.menu_reload_feed);
        await(() -> notes.getVisibility() == View.GONE && messages.getVisibility() == View.GONE);
    }

    @Test
    public void anOutdatedAppIsSentToForcedUpdate() throws Exception {
        http("POST", SITE + "/stub/min_version", null, "min_version=1.0"); // the manifest's versionName
        try {
            StubSession.signIn(app, "anna", "anna-pass");
            MainActivity current = launch();
            // The main looper is idled for three seconds in 10 ms steps so the version check's
            // answer can arrive. With the minimum equal to the app's version, the screen stays
            // open and starts nothing.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle(); // the check's answer arrives within this
            }
            assertFalse(current.isFinishing());
            assertNull(shadowOf(current).getNextStartedActivity());

            // A higher minimum makes the app outdated: MainActivity finishes and starts
            // ForcedUpdateActivity.
            http("POST", SITE + "/stub/min_version", null, "min_version=1.1");
            MainActivity main = launch();
            await(main::isFinishing);
            assertEquals(ForcedUpdateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The minimum is reset even when an assertion fails, so later tests are not sent to
            // forced update.
            http("POST", SITE + "/stub/min_version", null, "min_version=0");
        }
    }

    @Test
    public void aDeepLinkOpensWhatTheServerNames() throws Exception {
        StubSession.signIn(app, "anna", "anna-pass");
        MainActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photoapp.example/ben")));
        // peekNextStartedActivity waits without consuming the intent that the next line checks;
        // the server resolves the profile path to the user's blog page.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Bundle open = params(shadowOf(main).getNextStartedActivity());
        assertEquals(SITE + "/mobile_app/blog/2", open.getString("url"));
        assertEquals("ben", open.getString("name"));

        // the site's front page: the server answers load_url, loaded in the home screen's own web view
        MainActivity front = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/popular")));
        await(() -> (SITE + "/mobile_app/popular").equals(loadedUrl(front)));
    }

    @Test
    public void theMenuOpensItsScreens() throws Exception {
        StubSession.signIn(app, "anna", "anna-pass");
        MainActivity main = launch();
        RoboMenu menu = new RoboMenu(app);
        main.onCreateOptionsMenu(menu);
        ShadowActivity shadow = shadowOf(main);

        menu.findItem(R.id.action_notifications).getActionView().performClick();
        // Item 0 is reached by clicking the notifications action view and the others through the
        // menu. Each intent is then used to build InternalLinkActivity, whose title and loaded URL
        // must match.
        int[] titles = {R.string.menu_notifications, R.string.menu_my_muzy, R.string.menu_added, R.string.menu_added_me};
        String[] paths = {"/mobile_app/own", "/mobile_app/blog/me", "/mobile_app/following/me", "/mobile_app/followers/me"};
        for (int i = 0; i < titles.length; i++) {
            if (i > 0) {
                click(main, menu, titles[i]);
            }
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(SITE + paths[i], params(intent).getString("url"));
            assertEquals(app.getString(titles[i]), params(intent).getString("name"));
            InternalLinkActivity link = Robolectric.buildActivity(InternalLinkActivity.class, intent).setup().get();
            assertEquals(app.getString(titles[i]), link.getTitle().toString());
            assertEquals(SITE + paths[i], loadedUrl(link));
        }

        // The feed is blanked first so that the reload is seen to load the recent page again.
        webView(main).loadUrl("about:blank");
        click(main, menu, R.string.menu_reload_feed);
        assertEquals(SITE + "/mobile_app/recent", loadedUrl(main));

        Class<?>[] screens = {RoomListActivity.class, SearchActivity.class, SettingsActivity.class, FeedbackActivity.class};
        int[] items = {R.string.menu_chat, R.string.menu_search, R.string.menu_settings, R.string.menu_feedback};
        for (int i = 0; i < screens.length; i++) {
            click(main, menu, items[i]);
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void feedbackGoesToTheBackend() throws Exception {
        StubSession.signIn(app, "anna", "anna-pass");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedbackText)).setText("More filters, please");
        // The activity finishes once the server has taken the feedback, and then the thanks toast
        // must be the latest one.
        feedback.sendFeedback(null);
        await(feedback::isFinishing);
        assertEquals(app.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signingOutClearsTheSession() throws Exception {
        StubSession.signIn(app, "anna", "anna-pass");
        // An open session is made active so the test can check that sign-out closes it.
        Session facebook = new Session.Builder(app).setApplicationId("app").build();
        facebook.open(AccessToken.createFromExistingAccessToken("100001:t", null, null, null, null), null);
        Session.setActiveSession(facebook);
        MainActivity main = launch();
        SharedPreferences chat = app.getSharedPreferences("UserInfoProvider_Prefs", Context.MODE_PRIVATE);
        await(() -> chat.contains("frankly_user_info")); // the chat glue cached the account it gives the chat SDK

        RoboMenu menu = new RoboMenu(app);
        main.onCreateOptionsMenu(menu);
        click(main, menu, R.string.menu_sign_out);

        // Sign-out must clear the saved login, the persistent cookie store, the web view's
        // cookies, the open session and the chat account cache, and then start the intro screen
        // for a result.
        assertFalse(app.getSharedPreferences("auth", Context.MODE_PRIVATE).contains("loggedIn"));
        assertTrue(new MuzyPersistentCookieStore(app).getCookies().isEmpty());
        assertEquals("", webCookie("photoapp.example"));
        assertFalse(facebook.isOpened());
        assertFalse(chat.contains("frankly_user_info"));
        assertEquals(IntroScreenActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "mcc440-mnc10")
    public void deletingTheAccountRemovesItThenSignsOut() throws Exception {
        String name = signUp();
        MainActivity main = launch();
        RoboMenu menu = new RoboMenu(app);
        main.onCreateOptionsMenu(menu);
        click(main, menu, R.string.menu_delete_account);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The OK button stays disabled at first and is enabled only after three seconds of looper
        // time.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ok.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ok.isEnabled());
        ok.performClick();
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);

        assertEquals(IntroScreenActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.deleted_account), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("auth", Context.MODE_PRIVATE).contains("loggedIn"));
        // A fresh sign-in with the deleted account's password must fail, which shows that the
        // server removed the account.
        String again = http("POST", "https://service.example/mobile_auth", null, "login=" + name + "&password=secret-" + name);
        assertTrue(again, again.contains("\"success\":false"));
    }

    @Test
    public void aSharedImageOpensPostingTaggedWithTheAppPressedInTheLastThreeHours() throws Exception {
        Uri image = Uri.parse("content://media/external/images/media/7");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image);

        // Recording the pressed app tags the next shared image with "external:" plus its package,
        // and the record is removed once it is used.
        Utils.externalAppPressed(app, "com.example.painter");
        ShadowActivity.IntentForResult posting = shadowOf(launch(new Intent(share))).getNextStartedActivityForResult();
        assertEquals(PostingActivity.class.getName(), posting.intent.getComponent().getClassName());
        assertEquals(image, posting.intent.getData());
        assertEquals("external:com.example.painter", posting.intent.getStringExtra("appName"));
        assertFalse(app.getSharedPreferences("posting", Context.MODE_PRIVATE).contains("lastExternalAppPressed"));

        // A press stored 3 h + 1 s ago (10,801,000 ms) is outside the three-hour window, so the
        // posting intent has no appName.
        app.getSharedPreferences("posting", Context.MODE_PRIVATE).edit().putString("lastExternalAppPressed", "com.example.painter")
                .putLong("lastExternalAppPressedAt", System.currentTimeMillis() - 3 * 3600 * 1000 - 1000).commit();
        posting = shadowOf(launch(new Intent(share))).getNextStartedActivityForResult();
        assertEquals(image, posting.intent.getData());
        assertNull(posting.intent.getStringExtra("appName"));
    }
    @Test
    public void closingTheHomeScreenStopsItsCountChecks() throws Exception {
        signUp();
        // The threads alive before launch are saved, so that only the new threads named "Timer-",
        // java.util.Timer's default names, are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // the checks of new notifications and messages, every two minutes, each on its timer thread
        List<Thread> timers = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        assertEquals(2, timers.size());
        // Destroying the activity must end both timer threads, each within five seconds.
        controller.pause().stop().destroy();
        for (Thread timer : timers) {
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
    }
}
