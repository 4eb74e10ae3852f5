/*
 * Drives the sign-in, sign-up and Facebook login screens end to end under Robolectric by typing
 * into fields, pressing buttons and awaiting a finish or a toast. Robolectric does not deliver
 * activity results by itself. So open builds each child from the intent its parent started for
 * result, and returnResult hands the child's result back up the chain to the intro screen and then
 * to MainActivity. Outcomes are read from the "auth" preferences and from the URL MainActivity's
 * web view last loaded.
 */
package com.velritec.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;
import com.velritec.MainActivity;
import com.velritec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.velritec.AppTestSupport.press;
import static com.velritec.AppTestSupport.stub;
import static com.velritec.StubSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in, sign-up and Facebook login from the intro screen and AuthActivity, against the stub's
 * POST https://service.example/mobile_auth, each ending on the home screen's feed.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {
    private Application app;
    /**
     * The preferences the app writes on sign-in; the assertions read userId, loggedIn and
     * access_token from here.
     */
    private SharedPreferences auth;
    /**
     * Set by openIntroScreen and by the old-token test; assertHomeShowsTheFeedOf reads it, so only
     * tests that set it may call that helper.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        auth = app.getSharedPreferences("auth", Context.MODE_PRIVATE);
        // Clears any Facebook session left active by an earlier test, so each test starts with
        // none and the old-token test sees the one MainActivity opens.
        Session.setActiveSession(null);
    }

    /** The launcher starts MainActivity, which opens the intro screen as nobody is signed in. */
    private IntroScreenActivity openIntroScreen() {
        // setup() runs create, start and resume, so the intro screen's start is already recorded
        // when open looks for it.
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        return open(main, IntroScreenActivity.class);
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // peek leaves the started intent queued, so returnResult can later take the same intent
        // off to deliver the result.
        ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        // Fails at once if the parent started a different screen, rather than building the wrong
        // activity.
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    /** Hands the finished child's result back to the screen that started it. */
    private static void returnResult(Activity child, Activity parent) {
        // A child that has not finished has no final result to hand back.
        assertTrue(child.isFinishing());
        // get, unlike the peek in open, removes the intent, so the parent's queue moves on to its
        // next start.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private void assertHomeShowsTheFeedOf(int userId) {
        // A missing key reads as 0, so an account that never signed in fails here.
        assertEquals(userId, auth.getInt("userId", 0));
        assertFalse(main.isFinishing());
        // Taken from the web view's shadow, since Robolectric's WebView records the URL but loads
        // nothing.
        assertEquals("https://photoapp.example/mobile_app/recent",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private SignInActivity signInWith(Activity from, String login, String password) throws Exception {
        press(from, R.string.auth_sign_in);
        final SignInActivity signIn = open(from, SignInActivity.class);
        type(signIn, R.id.username, login);
        type(signIn, R.id.password, password);
        // Resetting first means the wait below can only end on a toast from this attempt, not one
        // left by an earlier attempt in the same test.
        ShadowToast.reset();
        press(signIn, R.string.auth_sign_in);
        // Ends either way: success finishes the screen, a refusal or a network error shows a
        // toast; callers decide which was expected.
        await(() -> signIn.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return signIn;
    }

    @Test
    public void signInFromTheIntroScreenShowsTheFeed() throws Exception {
        IntroScreenActivity intro = openIntroScreen();
        SignInActivity signIn = signInWith(intro, "ben", "ben-pass");
        // Results travel one level at a time: sign-in to intro screen, then intro screen to
        // MainActivity.
        returnResult(signIn, intro);
        returnResult(intro, main);
        assertHomeShowsTheFeedOf(2);
    }

    @Test
    public void signInFromAuthActivityShowsTheServersRefusalAndNetworkFailures() throws Exception {
        AuthActivity authActivity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        SignInActivity signIn = signInWith(authActivity, "ben", "wrong-pass");
        assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());

        // Makes the stub server drop the next auth request once, so the correct password now meets
        // the network-error path.
        stub("/stub/drop?path=/mobile_auth&count=1");
        // Opens a second sign-in screen from the same AuthActivity; the first one stayed open
        // after its refusal.
        signIn = signInWith(authActivity, "ben", "ben-pass");
        assertEquals(app.getString(R.string.oops_check_network), ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        assertFalse(auth.getBoolean("loggedIn", false));
    }

    @Test
    public void signUpFromTheIntroScreenShowsTheFeed() throws Exception {
        IntroScreenActivity intro = openIntroScreen();
        press(intro, R.string.auth_sign_up);
        // The sign-up button first shows a dialog; the click on its positive button is handled on
        // the main looper, which is idled before looking for the started screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final SignUpActivity signUp = open(intro, SignUpActivity.class);

        // The nanoTime suffix gives a name no earlier run has registered, so the server does not
        // refuse it as taken.
        String name = "zoe" + Long.toHexString(System.nanoTime()).substring(5);
        // The space and the accented letter are there to be dropped: "Zoë zoe…" must come out as
        // "Zozoe…".
        type(signUp, R.id.username, "Zo\u00eb " + name);
        // the username filter keeps only letters, digits, '-' and '_'
        assertEquals("Zo" + name, ((EditText) signUp.findViewById(R.id.username)).getText().toString());
        type(signUp, R.id.email, name + "@mail.example");
        type(signUp, R.id.password, "zoe-pass");
        press(signUp, R.string.auth_create_user_submit);
        // Success finishes the screen; a refusal would only toast, and the wait would time out.
        await(signUp::isFinishing);

        returnResult(signUp, intro);
        returnResult(intro, main);
        assertTrue(auth.getInt("userId", 0) > 3);
        assertHomeShowsTheFeedOf(auth.getInt("userId", 0));
    }

    @Test
    public void signUpShowsFieldErrors() throws Exception {
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        EditText username = (EditText) signUp.findViewById(R.id.username);
        type(signUp, R.id.username, "ab");
        press(signUp, R.string.auth_create_user_submit);
        // Checked before any request is sent, so the error is on the field at once without
        // awaiting.
        assertEquals(app.getString(R.string.auth_create_user_error_name_too_short), username.getError().toString());
        type(signUp, R.id.username, "anna");
        // Editing the field clears its error.
        assertNull(username.getError());

        // the server refuses a taken name and address
        type(signUp, R.id.email, "anna@example.com");
        type(signUp, R.id.password, "anna-pass");
        ShadowToast.reset();
        press(signUp, R.string.auth_create_user_submit);
        // The server's refusal arrives asynchronously, so the toast is awaited.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Both refusals arrive in one toast, one per line.
        assertEquals("Username is already taken.\nEmail address is already in use.", ShadowToast.getTextOfLatestToast());
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void facebookLoginFromTheIntroScreenShowsTheFeed() throws Exception {
        final IntroScreenActivity intro = openIntroScreen();
        press(intro, R.string.auth_facebook_connect);
        // Polls until the intro screen finishes by itself after the Facebook login.
        await(intro::isFinishing);
        returnResult(intro, main);
        assertHomeShowsTheFeedOf(1);
        // The stored token must be the one held by the session the login opened.
        assertEquals(Session.getActiveSession().getAccessToken(), auth.getString("access_token", null));
    }

    @Test
    public void anOldFacebookTokenOpensASession() {
        // Seeds the preferences with a signed-in user and a stored token and update marker.
        auth.edit().putBoolean("loggedIn", true).putInt("userId", 1)
                .putString("access_token", "100002:old").putString("last_update", "1").commit();
        // Built without the launcher intent; creating MainActivity is what turns the stored token
        // into a session.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Session session = Session.getActiveSession();
        assertTrue(session.isOpened());
        assertEquals("100002:old", session.getAccessToken());
        // After the token has moved into the session, both stored keys must be gone.
        assertFalse(auth.contains("access_token") || auth.contains("last_update"));
    }
}
