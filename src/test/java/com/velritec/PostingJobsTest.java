/*
 * Drives PostingActivity from the post action to its final result against StubSession's servers.
 * open() stores the Facebook and share choices in the "auth" preferences and starts the activity
 * on an image Uri. post() then fills in the description and selects the post menu item. Depending
 * on the session, the activity posts directly, starts AuthActivity first, or starts ShareActivity
 * after posting, and it ends with a result code. Results of started activities are fed back by
 * hand with receiveResult, and asynchronous steps are waited for with StubSession.await. setUp
 * clears the static Facebook session so one test's login does not reach the next.
 */
package com.velritec;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.facebook.Session;
import com.velritec.auth.AuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static com.velritec.StubSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostingJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The active Facebook session is static state, not reset along with the application's
        // preferences.
        Session.setActiveSession(null);
    }

    private PostingActivity open(Uri photo, String appName, boolean facebook, boolean share) {
        // These two flags are the only inputs that turn on posting to Facebook and sharing.
        // appName goes in as an extra, and the photo test expects it on the post as "via Gallery".
        app.getSharedPreferences("auth", 0).edit().putBoolean("postToFacebook", facebook).putBoolean("postShare", share).commit();
        Intent intent = new Intent(app, PostingActivity.class).setData(photo).putExtra("appName", appName);
        return Robolectric.buildActivity(PostingActivity.class, intent).setup().get();
    }

    private static void post(PostingActivity activity, String description) {
        ((EditText) activity.findViewById(R.id.description)).setText(description);
        // The menu item carries only a title, so this works only if PostingActivity recognises the
        // post item by its title.
        activity.onOptionsItemSelected(new RoboMenuItem().setTitle(activity.getString(R.string.app_menu_do_post)));
    }

    private static Intent awaitStarted(Activity activity, Class<?> started) {
        ShadowActivity shadow = shadowOf(activity);
        // peek is used while polling so the intent is not consumed. getNextStartedActivity then
        // takes it, which leaves the queue empty for later checks.
        await(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void photoIsPostedToTheUsersPosts() throws Exception {
        // Signing in before opening means no AuthActivity step comes before the post.
        StubSession.signIn(app, "ben", "ben-pass");
        PostingActivity activity = open(StubSession.image(app, Color.BLUE), "Gallery", false, false);
        post(activity, "Posted by the posting test");
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String blog = StubSession.get(app, "https://photoshare.example/mobile_app/blog/me");
        // The page body is the assertion message, so a failure shows what the server returned.
        assertTrue(blog, blog.contains("Posted by the posting test") && blog.contains("via Gallery"));
    }

    @Test
    public void postToFacebookSignsInAsksPublishPermissionAndSendsTheToken() throws Exception {
        // The photo count is read before posting. For example, 3 entries in "data" before means 4
        // are expected after.
        String before = StubSession.get(app, "https://graph.facebook.com/me/photos?limit=1000&access_token=any");
        // No app sign-in here: the test expects the Facebook login to sign in to the app as well.
        PostingActivity activity = open(StubSession.image(app, Color.RED), null, true, false);
        post(activity, "Posted to Facebook too");
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Publish permission must have been granted during the post.
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        assertTrue(StubSession.get(app, "https://photoshare.example/mobile_app/blog/me").contains("Posted to Facebook too"));
        String after = StubSession.get(app, "https://graph.facebook.com/me/photos?limit=1000&access_token=any");
        assertEquals(count(before) + 1, count(after));
        // the Facebook login signed in to the app as well: no sign-in screen on the way
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static int count(String photos) throws Exception {
        // Counts the entries of the "data" array. For example, {"data":[{},{}]} gives 2.
        return new org.json.JSONObject(photos).getJSONArray("data").length();
    }

    /** Order of the chain: sign-in before the post, the share step after it, then the result. */
    @Test
    public void signInComesBeforeThePostAndSharingAfterIt() throws Exception {
        Uri photo = StubSession.image(app, Color.GREEN);
        // No session and sharing on, so the expected order is AuthActivity, then the post, then
        // ShareActivity.
        PostingActivity activity = open(photo, null, false, true);
        post(activity, "Shared after posting");
        Intent auth = awaitStarted(activity, AuthActivity.class);

        StubSession.signIn(app, "carla", "carla-pass");
        // The sign-in is done first and then returned as OK, as AuthActivity would have done.
        shadowOf(activity).receiveResult(auth, Activity.RESULT_OK, null);
        // ShareActivity is expected only after the post exists, which the blog check below
        // confirms.
        Intent share = awaitStarted(activity, ShareActivity.class);
        assertEquals(photo, share.getData());
        assertEquals("Shared after posting", share.getStringExtra("description"));
        assertTrue(StubSession.get(app, "https://photoshare.example/mobile_app/blog/me").contains("Shared after posting"));

        ShareActivity sharing = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // ShareActivity opens a chooser whose EXTRA_INTENT holds the actual ACTION_SEND with the
        // photo as EXTRA_STREAM.
        Intent chooser = shadowOf(sharing).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Even when the chooser is cancelled, ShareActivity reports RESULT_OK, so the chain does
        // not stop there.
        shadowOf(sharing).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(sharing).getResultCode());

        // PostingActivity waits for the share result before it finishes.
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void expiredSessionSendsTheUserToSignInAgain() throws Exception {
        // The preferences claim a session, but no sign-in went through StubSession, so the server
        // has no matching session.
        app.getSharedPreferences("auth", 0).edit().putBoolean("loggedIn", true).putInt("userId", 1).commit();
        PostingActivity activity = open(StubSession.image(app, Color.GRAY), null, false, false);
        post(activity, "Posted after signing in again");
        Intent auth = awaitStarted(activity, AuthActivity.class);
        // The default is true, so this passes only if loggedIn is actually stored as false, not
        // just removed.
        assertFalse(app.getSharedPreferences("auth", 0).getBoolean("loggedIn", true));
        assertFalse(app.getSharedPreferences("auth", 0).contains("userId"));
        // signed in again, the same post goes through
        StubSession.signIn(app, "ben", "ben-pass");
        shadowOf(activity).receiveResult(auth, Activity.RESULT_OK, null);
        await(activity::isFinishing);
        assertTrue(StubSession.get(app, "https://photoshare.example/mobile_app/blog/me").contains("Posted after signing in again"));
    }

    @Test
    public void unreadableImageCancels() throws Exception {
        // The Uri points at a cache file that was never written. The activity finishes during
        // setup with RESULT_CANCELED, before any menu action.
        PostingActivity activity = open(Uri.fromFile(new File(app.getCacheDir(), "gone.jpg")), null, false, false);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
