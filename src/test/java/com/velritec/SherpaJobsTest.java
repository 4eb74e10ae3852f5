package com.velritec;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.velritec.sherpa.FacebookAlbumsDetailSherpaActivity;
import com.velritec.sherpa.FacebookAlbumsSherpaActivity;
import com.velritec.sherpa.FacebookFriendsDetailSherpaActivity;
import com.velritec.sherpa.FacebookFriendsSherpaActivity;
import com.velritec.sherpa.GoogleImagesSherpaActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

import static com.velritec.TestServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo sources: SherpaActivity and the pickers it starts, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SherpaJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The picker the activity started for its result, opened. */
    private static <T extends Activity> T openNext(Activity from, Class<T> type) {
        IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return open(type, next.intent);
    }

    /** Hands the finished child's result to the activity that started it. */
    private static void returnResult(Activity from, Activity child) {
        assertTrue(child.isFinishing());
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void clickText(Activity activity, String text) {
        for (View v : activity.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Taps the list row that shows the text. */
    private static void clickRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null && text.contentEquals(name.getText())) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void webImageSearch() throws Exception {
        SherpaActivity sherpa = open(SherpaActivity.class, null);
        clickText(sherpa, app.getString(R.string.sherpa_google_images));
        GoogleImagesSherpaActivity search = openNext(sherpa, GoogleImagesSherpaActivity.class);
        EditText box = (EditText) search.findViewById(R.id.searchBox);
        box.setText("cat");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AdapterView<?> grid = (AdapterView<?>) search.findViewById(R.id.photoGrid);
        await(() -> grid.getCount() == 20);
        grid.performItemClick(null, 2, 0);
        await(search::isFinishing);
        returnResult(sherpa, search);

        Intent result = shadowOf(sherpa).getResultIntent();
        SherpaActivity.SherpaResult picked = result.getParcelableExtra("sherpaResult");
        assertTrue(new File(picked.uri.getPath()).length() > 0);
        Bundle state = result.getBundleExtra("sherpaState");
        assertEquals("googleImages", state.getString("type"));
        assertEquals("cat", state.getString("query"));
        assertEquals(2, state.getInt("position"));
        assertEquals(20, new JSONArray(state.getString("results")).length());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void facebookAlbum() throws Exception {
        SherpaActivity sherpa = open(SherpaActivity.class, null);
        clickText(sherpa, app.getString(R.string.sherpa_facebook_albums));
        await(() -> shadowOf(sherpa).peekNextStartedActivityForResult() != null);
        FacebookAlbumsSherpaActivity albums = openNext(sherpa, FacebookAlbumsSherpaActivity.class);
        AdapterView<?> list = (AdapterView<?>) albums.findViewById(R.id.albumsList);
        await(() -> list.getCount() == 3);
        clickRow(list, "Summer (30)");
        FacebookAlbumsDetailSherpaActivity album = openNext(albums, FacebookAlbumsDetailSherpaActivity.class);
        AdapterView<?> grid = (AdapterView<?>) album.findViewById(R.id.photoGrid);
        await(() -> grid.getCount() == 7); // 24 photos in rows of 4, and the load-more row
        grid.setSelection(6);
        await(() -> grid.getCount() == 8); // 30 photos
        ((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
        await(album::isFinishing);
        returnResult(albums, album);
        returnResult(sherpa, albums);

        Intent result = shadowOf(sherpa).getResultIntent();
        Bundle state = result.getBundleExtra("sherpaState");
        assertEquals("facebookAlbums", state.getString("type"));
        assertEquals("Summer", state.getString("album_name"));
        assertEquals(30, new JSONArray(state.getString("album_photos")).length());
        assertEquals(3, new JSONArray(state.getString("facebook_albums")).length());
    }

    @Test
    public void facebookFriendsPhoto() throws Exception {
        SherpaActivity sherpa = open(SherpaActivity.class, null);
        clickText(sherpa, app.getString(R.string.sherpa_facebook_friends));
        await(() -> shadowOf(sherpa).peekNextStartedActivityForResult() != null);
        FacebookFriendsSherpaActivity friends = openNext(sherpa, FacebookFriendsSherpaActivity.class);
        AdapterView<?> list = (AdapterView<?>) friends.findViewById(R.id.friendsList);
        await(() -> list.getCount() == 2);
        clickRow(list, "Ben Example");
        FacebookFriendsDetailSherpaActivity friend = openNext(friends, FacebookFriendsDetailSherpaActivity.class);
        AdapterView<?> grid = (AdapterView<?>) friend.findViewById(R.id.photoGrid);
        await(() -> grid.getCount() == 3);
        grid.performItemClick(null, 1, 0);
        await(friend::isFinishing);
        returnResult(friends, friend);
        returnResult(sherpa, friends);

        Intent result = shadowOf(sherpa).getResultIntent();
        SherpaActivity.SherpaResult picked = result.getParcelableExtra("sherpaResult");
        assertTrue(new File(picked.uri.getPath()).length() > 0);
        Bundle state = result.getBundleExtra("sherpaState");
        assertEquals("facebookFriends", state.getString("type"));
        assertEquals("100002", state.getString("friend_uid"));
        assertEquals(2, new JSONArray(state.getString("facebook_friends")).length());
    }

    @Test
    public void camera() {
        SherpaActivity sherpa = open(SherpaActivity.class, null);
        clickText(sherpa, app.getString(R.string.sherpa_take_photo));
        IntentForResult camera = shadowOf(sherpa).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(sherpa).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Intent result = shadowOf(sherpa).getResultIntent();
        assertEquals(output, ((SherpaActivity.SherpaResult) result.getParcelableExtra("sherpaResult")).uri);
        assertEquals("camera", result.getBundleExtra("sherpaState").getString("type"));
        assertTrue(sherpa.isFinishing());
    }
}
