package com.velritec.docomo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.velritec.R;
import com.velritec.SettingsActivity;
import com.velritec.auth.AuthWithMuzy;
import com.velritec.auth.IntroScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud-photo jobs of the Docomo variant against the stub server. Robolectric's WebView loads no pages, so
 * the user's part on the provider's pages is played here: the pages are fetched, and the navigations they make
 * are handed to the web view's client, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc440-mnc10")
public class CloudJobsTest {
    private static final Pattern CONTINUE = Pattern.compile("id=\"continue\" href=\"([^\"]+)\"");

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static String unique(String prefix) {
        return prefix + Long.toHexString(System.nanoTime());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String continueLink(String page) {
        Matcher m = CONTINUE.matcher(page);
        assertTrue(page, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** The child activity the caller started for result, once it has been started. */
    private static <T extends Activity> T child(Activity caller, Class<T> type) throws Exception {
        waitFor(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    /** Hands a finished child's result back to the caller, as the system does. */
    private static void returnResult(Activity caller, Activity child) throws Exception {
        waitFor(child::isFinishing);
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * The user signs in on the provider's pages as the cloud account and is sent back to the app's callback URL;
     * the callback's verifier can be replaced to play a forged or stale callback.
     */
    private static void signInOnProvider(DocomoOAuthActivity oauth, String account, String verifier) throws Exception {
        OAuthWebViewActivity web = child(oauth, OAuthWebViewActivity.class);
        WebView view = (WebView) web.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String openidReturn = continueLink(get(shadowOf(view).getLastLoadedUrl() + "&account=" + account));
        assertEquals(false, client.shouldOverrideUrlLoading(view, openidReturn));
        String callback = continueLink(get(openidReturn));
        if (verifier != null) callback = callback.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=" + verifier);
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
        boolean[] done = {false};
        new AuthWithMuzy() {
            protected void authSuccess() {
                done[0] = true;
            }

            protected void authFailure(String reason) {
                throw new AssertionError(reason);
            }
        }.auth(params, app);
        waitFor(() -> done[0]);
    }

    private IntroScreenActivity introScreen() {
        return Robolectric.buildActivity(IntroScreenActivity.class).setup().get();
    }

    private int signedInUserId() {
        return app.getSharedPreferences("auth", Context.MODE_PRIVATE).getInt("userId", -1);
    }

    @Test
    public void anExistingCloudUserSignsInFromTheIntroScreen() throws Exception {
        IntroScreenActivity intro = introScreen();
        intro.findViewById(R.id.docomo_login).performClick();
        DocomoOAuthActivity oauth = child(intro, DocomoOAuthActivity.class);
        signInOnProvider(oauth, "anna-cloud", null);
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
        signInOnProvider(oauth, unique("cloud-"), null);
        waitFor(() -> oauth.findViewById(R.id.create_user).isShown());

        String name = unique("c");
        ((EditText) oauth.findViewById(R.id.username)).setText(name);
        ((EditText) oauth.findViewById(R.id.address)).setText(name + "@example.com");
        oauth.findViewById(R.id.submit).performClick();
        returnResult(intro, oauth);

        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(signedInUserId() > 3);
    }

    @Test
    public void aNewUsersFieldErrorsAreShownOnTheirFields() throws Exception {
        DocomoOAuthActivity oauth = Robolectric.buildActivity(DocomoOAuthActivity.class,
                DocomoOAuthActivity.getIntent(app, DocomoOAuthActivity.AuthType.IDENTITY)).setup().get();
        signInOnProvider(oauth, unique("cloud-"), null);
        waitFor(() -> oauth.findViewById(R.id.create_user).isShown());
        EditText username = (EditText) oauth.findViewById(R.id.username);
        EditText address = (EditText) oauth.findViewById(R.id.address);

        // checked here first: too short a name, no valid address
        username.setText("ab");
        address.setText("ab@example");
        oauth.findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.auth_create_user_error_name_too_short), String.valueOf(username.getError()));
        assertEquals(app.getString(R.string.auth_create_user_error_email_invalid), String.valueOf(address.getError()));
        // then by the server: a name already taken; the address is fine and its error goes
        username.setText("anna");
        address.setText(unique("c") + "@example.com");
        oauth.findViewById(R.id.submit).performClick();
        waitFor(() -> username.getError() != null);
        assertEquals("Username is already taken.", username.getError().toString());
        assertEquals(null, address.getError());
        assertTrue(!oauth.isFinishing() && oauth.findViewById(R.id.create_user).isShown());
    }

    @Test
    public void aCloudSignInTheBackendCannotConfirmComesBackToTheIntroScreen() throws Exception {
        IntroScreenActivity intro = introScreen();
        intro.findViewById(R.id.docomo_login).performClick();
        DocomoOAuthActivity oauth = child(intro, DocomoOAuthActivity.class);
        signInOnProvider(oauth, "anna-cloud", "forged");
        returnResult(intro, oauth);

        assertTrue(!intro.isFinishing());
        assertEquals("problem getting your account, please retry", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, signedInUserId());
    }

    @Test
    public void grantingAccessFromSettingsConnectsThePhotoCollection() throws Exception {
        signUp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button button = (Button) settings.findViewById(R.id.photocollection);
        waitFor(button::isShown);
        assertEquals(app.getString(R.string.settings_connect_photocollection), button.getText().toString());

        // a grant the backend refuses leaves it unconnected
        button.performClick();
        DocomoOAuthActivity oauth = child(settings, DocomoOAuthActivity.class);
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
}
