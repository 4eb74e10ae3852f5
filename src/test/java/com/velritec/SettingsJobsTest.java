/*
 * Tests SettingsActivity against a freshly signed-up account. openSettings signs up through
 * StubSession, and open() builds the activity and waits for the username field to fill. Fields are
 * edited as a user edits them: focus the field, type, then move focus away. Results are checked
 * both in the views and in the server's copy read by onServer(), which is polled because saving is
 * asynchronous. Activities that the settings start for a result (photo sources, password change,
 * cloud photos) are answered by hand with receiveResult. The last test runs under the mcc440-mnc10
 * qualifier, where the photocollection button is shown.
 */
package com.velritec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velritec.docomo.DocomoOAuthActivity;
import com.velritec.docomo.PhotoCollectionService;
import com.velritec.settings.ChangePasswordActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.velritec.StubSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile settings (SettingsActivity) of a new account, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String username;
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        username = StubSession.signUp(app);
        settings = open();
    }

    private SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText name = (EditText) activity.findViewById(R.id.username);
        // An empty username means the settings have not arrived from the server yet.
        await(() -> name.getText().length() > 0);
        return activity;
    }

    /** The account's settings as the server has them now. */
    private JSONObject onServer() {
        try {
            return new JSONObject(StubSession.get(app, "https://app.example/mobile_app/user_settings"));
        } catch (JSONException e) {
            // The checked JSONException is wrapped so this helper can be used inside the await
            // conditions.
            throw new AssertionError(e);
        }
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Types into a field and leaves it, as the user does. */
    private void edit(int id, String value) {
        EditText field = (EditText) settings.findViewById(id);
        // The field must take focus and then lose it to focusBlackHole, because these tests rely
        // on the save happening when focus leaves the field.
        assertTrue(field.requestFocus());
        field.setText(value);
        settings.findViewById(R.id.focusBlackHole).requestFocus();
    }

    @Test
    public void loadsTheSettings() {
        assertEquals(username, text(R.id.username));
        assertEquals(username + "@example.com", text(R.id.email));
        assertEquals("", text(R.id.title));
        assertEquals(app.getString(R.string.settings_change_password), text(R.id.change_password));
        TableLayout notifications = (TableLayout) settings.findViewById(R.id.notificationsTable);
        assertEquals("Likes on my photos", ((TextView) notifications.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals(15, notifications.getChildCount()); // 8 switches and the separators between them
        ImageView photo = (ImageView) settings.findViewById(R.id.photo);
        // The photo arrives after the text fields, so the test waits for a drawable backed by a
        // bitmap.
        await(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        // The button stays hidden outside the mcc440-mnc10 configuration.
        assertFalse(settings.findViewById(R.id.photocollection).isShown());
    }

    @Test
    public void aFailedLoadOffersToTryAgain() {
        // Clearing the cookies drops the session, so the load fails and the try-again button
        // appears. Signing in again lets the retry succeed.
        new MuzyPersistentCookieStore(app).clear();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View tryAgain = settings.findViewById(R.id.tryAgainButton);
        await(tryAgain::isShown);
        StubSession.signIn(app, username, "secret-1");
        tryAgain.performClick();
        await(() -> username.equals(text(R.id.username)));
    }

    @Test
    public void savesTheEditedFields() throws Exception {
        edit(R.id.username, username + "x");
        edit(R.id.title, "Night skies");
        edit(R.id.email, username + "@example.org");
        settings.findViewById(R.id.about).performClick();
        // The about text is edited in an AlertDialog whose view is an EditText, and the positive
        // button applies it.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(about).getView()).setText("Out at night.");
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Out at night.".equals(text(R.id.about)));

        // The view updates before the server does, so the server copy is awaited separately. The
        // three fields edited earlier must be saved as well.
        await(() -> "Out at night.".equals(onServer().optString("about")));
        JSONObject saved = onServer();
        assertEquals(username + "x", saved.getString("username"));
        assertEquals("Night skies", saved.getString("headline"));
        assertEquals(username + "@example.org", saved.getString("email"));
    }

    @Test
    public void theAboutTextCanBeSetBackToWhatItWas() {
        // The value before any change, which may be empty.
        String first = text(R.id.about);
        settings.findViewById(R.id.about).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(about).getView()).setText("Out at night.");
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Out at night.".equals(onServer().optString("about")));

        // the same dialog opens again, and the text it first showed is entered
        settings.findViewById(R.id.about).performClick();
        ((EditText) shadowOf(about).getView()).setText(first);
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> first.equals(text(R.id.about)));
        // The server may store an emptied about as JSON null. It is read as "" so that it matches
        // an empty first value.
        await(() -> first.equals(onServer().isNull("about") ? "" : onServer().optString("about")));
    }

    @Test
    public void showsTheServersRefusal() {
        // This username already belongs to a seed account, so the server's refusal text is
        // expected as a toast.
        edit(R.id.username, "ben");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Username is already taken.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newPhotoThroughThePhotoSources() throws Exception {
        String before = onServer().getString("photo_url");
        settings.findViewById(R.id.photo).performClick();
        // Clicking the photo starts SherpaActivity for a result.
        IntentForResult sherpa = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(SherpaActivity.class.getName(), sherpa.intent.getComponent().getClassName());

        Uri picked = StubSession.image(app, Color.BLUE);
        // The picked image comes back in a SherpaResult under the "sherpaResult" extra.
        Intent result = new Intent().putExtra("sherpaResult", new SherpaActivity.SherpaResult(picked, true));
        shadowOf(settings).receiveResult(sherpa.intent, Activity.RESULT_OK, result);

        await(() -> !before.equals(onServer().optString("photo_url")));
        // After the upload, the picked file is gone and no toast was shown.
        assertFalse(new File(picked.getPath()).exists());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changesThePassword() {
        settings.findViewById(R.id.change_password).performClick();
        IntentForResult next = shadowOf(settings).getNextStartedActivityForResult();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next.intent).setup().get();
        ((EditText) change.findViewById(R.id.currentPassword)).setText("secret-1");
        ((EditText) change.findViewById(R.id.newPassword)).setText("secret-2");
        ((EditText) change.findViewById(R.id.confirmPassword)).setText("secret-2");
        // Every Button among the touchables is clicked, so the test relies on the submit button
        // being the only one.
        for (View v : change.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button) {
                v.performClick();
            }
        }
        await(change::isFinishing);
        // The child's result code and intent are passed back unchanged.
        shadowOf(settings).receiveResult(next.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertTrue(settings.isFinishing()); // reopened, to show the new state
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Signing in with the new password confirms that the change reached the server.
        StubSession.signIn(app, username, "secret-2");
    }

    @Test
    public void aFacebookAccountSetsAPasswordOfItsOwn() {
        // Dora has never signed in here but with Facebook, so her account has a made-up password.
        StubSession.auth(app, new RequestParams("fb_access_token", "100003:token"));
        // Reopened so the settings load for the account signed in with Facebook.
        settings = open();
        // Such an account shows "set password" instead of "change password".
        assertEquals(app.getString(R.string.settings_set_password), text(R.id.change_password));
        settings.findViewById(R.id.change_password).performClick();
        Intent next = shadowOf(settings).getNextStartedActivityForResult().intent;
        ChangePasswordActivity set = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        // The current-password field is hidden when a password is being set for the first time.
        assertFalse(set.findViewById(R.id.currentPassword).isShown());
    }

    @Test
    public void notificationSwitchesSave() throws Exception {
        // Row 0 of the table is the likes switch. The separators come between the rows, so they do
        // not shift it.
        TableRow likes = (TableRow) ((TableLayout) settings.findViewById(R.id.notificationsTable)).getChildAt(0);
        ((CheckBox) likes.findViewById(R.id.checkBox)).performClick();
        // The click switches the value off, so the server's notifications[0].value must turn from
        // true to false.
        await(() -> !onServer().optJSONArray("notifications").optJSONObject(0).optBoolean("value"));
        assertEquals("likes", onServer().getJSONArray("notifications").getJSONObject(0).getString("key"));
    }

    @Test
    @Config(qualifiers = "mcc440-mnc10")
    public void disconnectsTheCloudPhotos() {
        // connecting (DocomoOAuthActivity) is the cloud jobs' part: here it has just granted access
        Button cloud = (Button) settings.findViewById(R.id.photocollection);
        // The first click asks DocomoOAuthActivity for access, and an OK result turns the label
        // into the disconnect text.
        cloud.performClick();
        IntentForResult grant = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(DocomoOAuthActivity.class.getName(), grant.intent.getComponent().getClassName());
        shadowOf(settings).receiveResult(grant.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.settings_disconnect_photocollection), cloud.getText().toString());

        // The second click disconnects without starting anything: the label returns to connect and
        // PhotoCollectionService is stopped.
        cloud.performClick();
        assertEquals(app.getString(R.string.settings_connect_photocollection), cloud.getText().toString());
        assertEquals(PhotoCollectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
