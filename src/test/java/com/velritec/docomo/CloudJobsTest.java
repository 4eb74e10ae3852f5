/*
 * Runs the app's cloud-photo flows against the stub server over real HTTP: cloud sign-in and
 * sign-up from the intro screen, granting access from settings, posting, picking photos, and
 * recovering from expired tokens or replayed nonces. Robolectric records activity and service
 * starts without running them. So child builds the activity a caller started, returnResult hands
 * its result back, and waitFor idles the main looper while feeding queued start intents to a
 * PhotoCollectionService controller it keeps. signInOnProvider plays the user on the provider's
 * pages by fetching them and passing the links they lead to into the web view's client. The
 * controller and the "auth" preferences are the state shared across calls.
 */
package com.velritec.docomo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64InputStream;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.loopj.android.http.RequestParams;
import com.velritec.PostingActivity;
import com.velritec.R;
import com.velritec.SherpaActivity;
import com.velritec.StubSession;
import com.velritec.docomo.api.Capacity;
import com.velritec.docomo.api.Response;
import com.velritec.sherpa.DocomoSherpaActivity;
import com.velritec.SettingsActivity;
import com.velritec.auth.AuthWithMuzy;
import com.velritec.auth.IntroScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud-photo jobs of the Docomo variant against the stub server. Robolectric's WebView loads no pages, so
 * the user's part on the provider's pages is played here: the pages are fetched, and the navigations they make
 * are handed to the web view's client, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc440-mnc10", shadows = CloudJobsTest.ShadowBase64InputStream.class)
public class CloudJobsTest {
    /**
     * Robolectric's BitmapFactory.decodeStream calls reset() on the stream first and copes only with an
     * IOException, where Android's reads the stream as it is; a Base64InputStream (the thumbnails) refuses reset
     * with an UnsupportedOperationException. This makes the refusal one Robolectric copes with.
     */
    @Implements(Base64InputStream.class)
    public static class ShadowBase64InputStream {
        @Implementation
        protected void reset() throws IOException {
            // Only the exception type matters to the decoder; the message is never read.
            throw new IOException("reset is not supported");
        }
    }

    /**
     * Captures the href of the element whose id is "continue", up to the closing quote; the page
     * is matched as text, so id must come before href.
     */
    private static final Pattern CONTINUE = Pattern.compile("id=\"continue\" href=\"([^\"]+)\"");

    private Application app;
    /**
     * Controller for the single service instance waitFor creates on the first start intent and
     * destroys once it stops itself; null while none runs.
     */
    private ServiceController<PhotoCollectionService> photoService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The service's executors would outlive the test (and keep the JVM up). */
    @After
    public void tearDown() {
        // Null when no test step started the service, or when waitFor already destroyed it.
        if (photoService != null) photoService.destroy();
    }

    private static String unique(String prefix) {
        return prefix + Long.toHexString(System.nanoTime());
    }

    /** Runs the main looper (frames too) and the photo service's start commands, as the system would, until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one that already holds returns without
        // idling; past 15 seconds the assertion fails instead of hanging.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 20 ms and runs what falls due, so delayed posts
            // and frames move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // A service that stopped itself is destroyed and forgotten, so the next start intent
            // creates a fresh instance, as the system would.
            if (photoService != null && shadowOf(photoService.get()).isStoppedBySelf()) {
                photoService.destroy();
                photoService = null;
            }
            // Drains every service start requested since the last round; the service is created
            // for the first intent and each intent gets its own startCommand.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (photoService == null) {
                    photoService = Robolectric.buildService(PhotoCollectionService.class, i).create();
                }
                photoService.withIntent(i).startCommand(0, 0);
            }
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Error responses are read as well, so a page served with an error status still reaches
        // continueLink, which shows it in its failure message.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void post(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        // These stub endpoints are called only for their effect; any status but 200 fails the
        // test.
        assertEquals(200, c.getResponseCode());
    }

    private static String continueLink(String page) {
        Matcher m = CONTINUE.matcher(page);
        // The whole page is the failure message, so an unexpected page shows what the stub sent.
        assertTrue(page, m.find());
        // The link comes from HTML, where & is written &amp;; unescaping keeps the query intact,
        // e.g. "cb?a=1&amp;b=2" becomes "cb?a=1&b=2".
        return m.group(1).replace("&amp;", "&");
    }

    /** The child activity the caller started for result, once it has been started. */
    private <T extends Activity> T child(Activity caller, Class<T> type) throws Exception {
        // Waits with looper and service rounds, since the start may follow an asynchronous step
        // such as a network reply.
        waitFor(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        // get removes the intent, so a later child call on the same caller waits for a new start,
        // as the second grant attempt in the settings test needs.
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    /** Hands a finished child's result back to the caller, as the system does. */
    private void returnResult(Activity caller, Activity child) throws Exception {
        waitFor(child::isFinishing);
        // The child's own intent is the one the caller started, which receiveResult matches to
        // find the request code.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * The user signs in on the provider's pages as the cloud account and is sent back to the app's callback URL;
     * the callback's verifier can be replaced to play a forged or stale callback.
     */
    private void signInOnProvider(DocomoOAuthActivity oauth, String account, String verifier) throws Exception {
        // The OAuth screen first opens its web view screen for result.
        OAuthWebViewActivity web = child(oauth, OAuthWebViewActivity.class);
        WebView view = (WebView) web.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The first page is the URL the web view was told to load; the appended account plays the
        // user signing in as that cloud account.
        String openidReturn = continueLink(get(shadowOf(view).getLastLoadedUrl() + "&account=" + account));
        // The provider's own redirect must stay inside the web view: false lets the WebView load
        // it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, openidReturn));
        // The page behind the OpenID return carries the app's callback URL as its continue link.
        String callback = continueLink(get(openidReturn));
        // Swaps only the verifier's value, up to the next &, e.g. "…&oauth_verifier=abc&x=1" with
        // "forged" becomes "…&oauth_verifier=forged&x=1".
        if (verifier != null) callback = callback.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=" + verifier);
        // true means the client took over the callback instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(view, callback));
        returnResult(oauth, web);
    }

    /** A new app account, signed in; it has no cloud access yet. */
    private void signUp() throws Exception {
        String name = unique("u");
        RequestParams params = new RequestParams();
        params.put("username", name);
        params.put("email", name + "@example.com");
        params.put("password", "pass-" + name);
        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        boolean[] done = {false};
        new AuthWithMuzy() {
            protected void authSuccess() {
                done[0] = true;
            }

            protected void authFailure(String reason) {
                throw new AssertionError(reason);
            }
        }.auth(params, app);
        // Waits until authSuccess has set the flag, or fails at waitFor's deadline.
        waitFor(() -> done[0]);
    }

    private IntroScreenActivity introScreen() {
        return Robolectric.buildActivity(IntroScreenActivity.class).setup().get();
    }

    private int signedInUserId() {
        // -1 as the default tells a run with no stored id apart from any real id.
        return app.getSharedPreferences("auth", Context.MODE_PRIVATE).getInt("userId", -1);
    }

    @Test
    public void anExistingCloudUserSignsInFromTheIntroScreen() throws Exception {
        IntroScreenActivity intro = introScreen();
        intro.findViewById(R.id.docomo_login).performClick();
        DocomoOAuthActivity oauth = child(intro, DocomoOAuthActivity.class);
        signInOnProvider(oauth, "anna-cloud", null);
        // The OAuth screen's result goes to the intro screen, which must then finish with
        // RESULT_OK.
        returnResult(intro, oauth);

        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals(1, signedInUserId());
    }

    @Test
    public void aNewCloudUserGivesNameAndEmailAndIsCreated() throws Exception {
        IntroScreenActivity intro = introScreen();
        intro.findViewById(R.id.docomo_login).performClick();
        DocomoOAuthActivity oauth = child(intro, DocomoOAuthActivity.class);
        // A fresh cloud account the backend has no user for makes the OAuth screen show the
        // create-user form instead of finishing.
        signInOnProvider(oauth, unique("cloud-"), null);
        waitFor(() -> oauth.findViewById(R.id.create_user).isShown());

        String name = unique("c");
        ((EditText) oauth.findViewById(R.id.username)).setText(name);
        ((EditText) oauth.findViewById(R.id.address)).setText(name + "@example.com");
        // Submitting creates the user, and the OAuth screen then finishes with its result.
        oauth.findViewById(R.id.submit).performClick();
        returnResult(intro, oauth);

        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(signedInUserId() > 3);
    }

    @Test
    public void aNewUsersFieldErrorsAreShownOnTheirFields() throws Exception {
        // Started directly in IDENTITY mode with no intro screen, since only the form's checks are
        // under test.
        DocomoOAuthActivity oauth = Robolectric.buildActivity(DocomoOAuthActivity.class,
                DocomoOAuthActivity.getIntent(app, DocomoOAuthActivity.AuthType.IDENTITY)).setup().get();
        signInOnProvider(oauth, unique("cloud-"), null);
        waitFor(() -> oauth.findViewById(R.id.create_user).isShown());
        EditText username = (EditText) oauth.findViewById(R.id.username);
        EditText address = (EditText) oauth.findViewById(R.id.address);

        // checked here first: too short a name, no valid address
        username.setText("ab");
        address.setText("ab@example");
        // Both fields are checked locally before any request, so both errors are set at once.
        oauth.findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.auth_create_user_error_name_too_short), String.valueOf(username.getError()));
        assertEquals(app.getString(R.string.auth_create_user_error_email_invalid), String.valueOf(address.getError()));
        // then by the server: a name already taken; the address is fine and its error goes
        username.setText("anna");
        address.setText(unique("c") + "@example.com");
        oauth.findViewById(R.id.submit).performClick();
        // The server's refusal comes back asynchronously, so the name's error is awaited.
        waitFor(() -> username.getError() != null);
        assertEquals("Username is already taken.", username.getError().toString());
        // An address the server accepted loses the error set by the earlier local check.
        assertEquals(null, address.getError());
        assertTrue(!oauth.isFinishing() && oauth.findViewById(R.id.create_user).isShown());
    }

    @Test
    public void aCloudSignInTheBackendCannotConfirmComesBackToTheIntroScreen() throws Exception {
        IntroScreenActivity intro = introScreen();
        intro.findViewById(R.id.docomo_login).performClick();
        DocomoOAuthActivity oauth = child(intro, DocomoOAuthActivity.class);
        // With a forged verifier the backend cannot confirm the sign-in.
        signInOnProvider(oauth, "anna-cloud", "forged");
        returnResult(intro, oauth);

        // The intro screen stays open, shows the toast and stores no user id.
        assertFalse(intro.isFinishing());
        assertEquals("problem getting your account, please retry", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, signedInUserId());
    }

    @Test
    public void grantingAccessFromSettingsConnectsThePhotoCollection() throws Exception {
        // A signed-in account without cloud access, so settings offers to connect.
        signUp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button button = (Button) settings.findViewById(R.id.photocollection);
        // The button is not shown at once, so it is waited for before its text is read.
        waitFor(button::isShown);
        assertEquals(app.getString(R.string.settings_connect_photocollection), button.getText().toString());

        // a grant the backend refuses leaves it unconnected
        button.performClick();
        DocomoOAuthActivity oauth = child(settings, DocomoOAuthActivity.class);
        // A stale verifier plays a grant the backend refuses.
        signInOnProvider(oauth, unique("cloud-"), "stale");
        returnResult(settings, oauth);
        assertEquals(app.getString(R.string.settings_connect_photocollection), button.getText().toString());

        button.performClick();
        oauth = child(settings, DocomoOAuthActivity.class);
        signInOnProvider(oauth, unique("cloud-"), null);
        returnResult(settings, oauth);
        assertEquals(app.getString(R.string.settings_disconnect_photocollection), button.getText().toString());
        // the backend keeps the token
        Button reloaded = (Button) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.photocollection);
        waitFor(reloaded::isShown);
        assertEquals(app.getString(R.string.settings_disconnect_photocollection), reloaded.getText().toString());
    }

    @Test
    public void postingToTheCloudAsksForAccessThenUploadsThePhoto() throws Exception {
        signUp();
        // Only the cloud target is chosen, so the post depends on cloud access and on nothing
        // else.
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putBoolean("postToFacebook", false).putBoolean("postToDocomo", true).commit();
        PostingActivity posting = Robolectric.buildActivity(PostingActivity.class,
                new Intent(app, PostingActivity.class).setData(StubSession.image(app, Color.BLUE))).setup().get();
        RoboMenu menu = new RoboMenu(app);
        // The options menu is built by hand, as Robolectric shows none; its first item starts the
        // post.
        posting.onCreateOptionsMenu(menu);
        posting.onOptionsItemSelected(menu.getItem(0));

        // no access yet: the capacity check asks for it
        DocomoOAuthActivity oauth = child(posting, DocomoOAuthActivity.class);
        String account = unique("cloud-");
        signInOnProvider(oauth, account, null);
        returnResult(posting, oauth);
        // The posting screen finishes once access is granted and the post is under way.
        waitFor(posting::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(posting).getResultCode());
        String photos = "https://cloud.service.example/stub/photos?account=" + account;
        // The upload may land after the posting screen has finished, so this account's photo list
        // on the stub is polled until the file appears.
        waitFor(() -> get(photos).contains("\"Photoshare post.jpg\""));
    }

    /** A signed-in app account with access to the cloud account's photos. */
    private void signUpWithCloudAccess(String account) throws Exception {
        signUp();
        // OAUTH mode grants photo access to the already signed-in account.
        DocomoOAuthActivity oauth = Robolectric.buildActivity(DocomoOAuthActivity.class,
                DocomoOAuthActivity.getIntent(app, DocomoOAuthActivity.AuthType.OAUTH)).setup().get();
        signInOnProvider(oauth, account, null);
        // Finishing marks the granted access as stored.
        waitFor(oauth::isFinishing);
    }

    @Test
    public void aPhotoIsPickedFromTheCloudCollection() throws Exception {
        signUpWithCloudAccess("anna-cloud");
        SherpaActivity sherpa = Robolectric.buildActivity(SherpaActivity.class).setup().get();
        sherpa.findViewById(R.id.docomo_sherpa_row).performClick();
        DocomoSherpaActivity picker = child(sherpa, DocomoSherpaActivity.class);
        GridView grid = (GridView) picker.findViewById(R.id.photoGrid);
        // the seed's 7 photos, on one page, their thumbnails through the disk cache
        waitFor(() -> grid.getCount() == 7 && grid.getAdapter().getItem(6) != null);
        // Each loaded thumbnail leaves one file in the cache directory.
        assertEquals(7, new File(app.getCacheDir(), "docomo_thumbs").list().length);

        // the second photo, shot sideways, comes upright
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        returnResult(sherpa, picker);
        Intent result = shadowOf(sherpa).getResultIntent();
        assertEquals("photoCollection", result.getBundleExtra("sherpaState").getString("type"));
        // The bitmap is read back with 1000 by 1000 as its size limit.
        Bitmap image = ((SherpaActivity.SherpaResult) result.getParcelableExtra("sherpaResult")).getBitmap(app, 1000, 1000);
        // Width and height are compared as one string, so a failure shows both.
        assertEquals(240 + "x" + 320, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void anExpiredTokenMakesThePickerAskForAccessAgain() throws Exception {
        signUpWithCloudAccess("anna-cloud");
        // With its token expired before the picker opens, the picker's first load asks for access.
        post("https://cloud.service.example/stub/expire_tokens");
        ActivityController<DocomoSherpaActivity> controller = Robolectric.buildActivity(DocomoSherpaActivity.class).setup();
        DocomoSherpaActivity picker = controller.get();

        DocomoOAuthActivity oauth = child(picker, DocomoOAuthActivity.class);
        // The picker is paused and stopped while the OAuth screen covers it and resumed
        // afterwards, as the system would do.
        controller.pause().stop();
        signInOnProvider(oauth, "anna-cloud", null);
        returnResult(picker, oauth);
        controller.start().resume();
        GridView grid = (GridView) picker.findViewById(R.id.photoGrid);
        // getChildCount() > 0 waits until the grid has laid out rows, so the getChildAt(0) below
        // is not null.
        waitFor(() -> grid.getCount() == 7 && grid.getChildCount() > 0);

        // a download refused for an expired token is reported
        post("https://cloud.service.example/stub/expire_tokens");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Polled because the refused download is reported asynchronously.
        waitFor(() -> app.getString(R.string.sorry_loading_photos_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCapacityCheckRefusedForAUsedNonceIsSignedAgain() throws Exception {
        signUpWithCloudAccess(unique("cloud-"));
        // Each callback adds one entry, so the size counts finished requests and the entries show
        // which path each took.
        List<Object> outcomes = new ArrayList<>();
        Response<Capacity> response = new Response<Capacity>() {
            public void success(Capacity result) {
                outcomes.add(result.getFreeSpace());
            }

            public void failure(Throwable error, String content) {
                outcomes.add(content);
            }

            public void needsToken() {
                outcomes.add("needs token");
            }
        };
        Capacity.get(app, response);
        // The first check must finish before the nonce is replayed.
        waitFor(() -> outcomes.size() == 1);
        // the next signature carries the nonce the cloud has just accepted
        post("https://cloud.service.example/stub/replay_nonce");
        Capacity.get(app, response);
        waitFor(() -> outcomes.size() == 2);
        // Both checks must succeed with the same free space: the refused second request is signed
        // again, not reported as a failure or a need for a token.
        assertEquals(Arrays.asList(50000000L, 50000000L), outcomes);
    }
}
