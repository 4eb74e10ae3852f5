/*
 * Robolectric tests that drive SherpaActivity, the photo-source chooser, through each picker it
 * starts. A test taps a source, opens the activity the chooser started for a result, works that
 * picker's list or grid, then passes each finished child's result up the chain with returnResult.
 * It then reads the chooser's result intent: the picked photo's uri, and the "sherpaState" bundle
 * that records the source and where the pick was made. The replay tests feed such a bundle back in
 * and check that the same source reopens at the same place. Lists that load asynchronously are
 * polled with StubSession.await, and MediaIndex stands in for the device's image store.
 */
package com.velritec;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.Session;
import com.squareup.picasso.Picasso;
import com.sydania.franklysdk.network.ChatTestSupport;
import com.velritec.sherpa.DocomoSherpaActivity;
import com.velritec.sherpa.FacebookAlbumsDetailSherpaActivity;
import com.velritec.sherpa.FacebookAlbumsSherpaActivity;
import com.velritec.sherpa.FacebookFriendsDetailSherpaActivity;
import com.velritec.sherpa.FacebookFriendsSherpaActivity;
import com.velritec.sherpa.GoogleImagesSherpaActivity;
import com.velritec.sherpa.PhotoAlbumsSherpaActivity;
import com.velritec.sherpa.PhotoAlbumsSherpaDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import static com.velritec.StubSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo sources: SherpaActivity and the pickers it starts, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SherpaJobsTest {
    /**
     * Used only to look up the string resources that clickText searches for, so the tests follow
     * the labels the screens actually show.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noFacebookSession() throws Exception {
        // Each test starts signed out of Facebook. A test that needs a session opens one itself,
        // as replayOpensTheLastSourceWithItsState does.
        Session.setActiveSession(null);
        // Picasso's class and the name of its static field are handed over, so an image loader
        // built in an earlier test does not carry into this one.
        ChatTestSupport.dropPicasso(Picasso.class, "singleton");
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume. A null intent leaves the
        // activity with no "sherpaState" extra, so nothing is replayed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The picker the activity started for its result, opened. */
    private static <T extends Activity> T openNext(Activity from, Class<T> type) {
        // Peeking leaves the entry queued, so returnResult can take this same entry later and
        // answer it.
        IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return open(type, next.intent);
    }

    /** Hands the finished child's result to the activity that started it. */
    private static void returnResult(Activity from, Activity child) {
        // A picker that set its result but never called finish() fails here instead of silently
        // passing its result up.
        assertTrue(child.isFinishing());
        // This consumes the entry that openNext only peeked at, so each level of the chain is
        // answered once, innermost child first.
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The state the chooser returns with a picked photo, which it stored to a file. */
    private static Bundle pickedPhotoState(SherpaActivity sherpa) {
        Intent result = shadowOf(sherpa).getResultIntent();
        SherpaActivity.SherpaResult picked = result.getParcelableExtra("sherpaResult");
        // File.length() is 0 for a missing file, so this fails unless the chooser really wrote the
        // photo's bytes to the uri it returns.
        assertTrue(new File(picked.uri.getPath()).length() > 0);
        return result.getBundleExtra("sherpaState");
    }

    private static void clickText(Activity activity, String text) {
        // getTouchables yields only views that take touches, so a plain label with the same text
        // is never clicked by mistake.
        for (View v : activity.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return;
            }
        }
        // The expected text was found on no touchable view, so the screen did not offer that
        // source.
        throw new AssertionError("no " + text);
    }

    /** Taps the list row that shows the text. */
    private static void clickRow(AdapterView<?> list, String text) {
        // Only rows that are laid out are searched, so the row must be on screen, which is why
        // some tests pin a small screen size.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a name view give null and are skipped.
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null && text.contentEquals(name.getText())) {
                // A child index counts from the first visible row, so the adapter position is that
                // offset plus the child index.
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
        // This is the same call the keyboard's search key makes.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AdapterView<?> grid = (AdapterView<?>) search.findViewById(R.id.photoGrid);
        // The stub server answers a search with 20 results, which arrive asynchronously.
        await(() -> grid.getCount() == 20);
        // A null view is enough here; only the position is used, so the third result (position 2)
        // is picked.
        grid.performItemClick(null, 2, 0);
        await(search::isFinishing);
        returnResult(sherpa, search);

        Bundle state = pickedPhotoState(sherpa);
        assertEquals("googleImages", state.getString("type"));
        assertEquals("cat", state.getString("query"));
        assertEquals(2, state.getInt("position"));
        // The whole result list is kept as a JSON string, which is how
        // replayRestoresTheImageSearch can show the grid again without a new search.
        assertEquals(20, new JSONArray(state.getString("results")).length());
    }

    @Test
    public void webImageSearchTakesTheKeyboardsDoneAction() {
        GoogleImagesSherpaActivity search = open(GoogleImagesSherpaActivity.class, null);
        EditText box = (EditText) search.findViewById(R.id.searchBox);
        box.setText("cat");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The done action alone must not pick anything or close the screen; results are awaited
        // only after the search action.
        assertTrue(!search.isFinishing());
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AdapterView<?> grid = (AdapterView<?>) search.findViewById(R.id.photoGrid);
        await(() -> grid.getCount() == 20);
    }

    /**
     * The small screen keeps only a few grid rows laid out, which decides when the grid's
     * load-more row comes into play.
     */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void facebookAlbum() throws Exception {
        SherpaActivity sherpa = open(SherpaActivity.class, null);
        clickText(sherpa, app.getString(R.string.sherpa_facebook_albums));
        // The albums picker is not started on the click itself, so the looper is idled until an
        // activity-for-result is queued.
        await(() -> shadowOf(sherpa).peekNextStartedActivityForResult() != null);
        FacebookAlbumsSherpaActivity albums = openNext(sherpa, FacebookAlbumsSherpaActivity.class);
        AdapterView<?> list = (AdapterView<?>) albums.findViewById(R.id.albumsList);
        await(() -> list.getCount() == 3);
        // The first child of the first row is the album's cover image.
        ImageView cover = (ImageView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        await(() -> {
            // Picasso hands its results over in timed batches, so the clock has to go on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // An image loaded from the network has no resource id, so a drawable that was not
            // created from the placeholder resource means the cover has arrived.
            return cover.getDrawable() != null && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.no_image_placeholder;
        });
        // The row label carries the album's photo count in brackets.
        clickRow(list, "Summer (30)");
        FacebookAlbumsDetailSherpaActivity album = openNext(albums, FacebookAlbumsDetailSherpaActivity.class);
        AdapterView<?> grid = (AdapterView<?>) album.findViewById(R.id.photoGrid);
        await(() -> grid.getCount() == 7); // 24 photos in rows of 4, and the load-more row
        // Selecting position 6, the load-more row, asks for the next page.
        grid.setSelection(6);
        // The last 6 photos fill 2 more rows: 30 in rows of 4 rounds up to 8 rows, and with the
        // album complete the load-more row is gone.
        await(() -> grid.getCount() == 8); // 30 photos
        ((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
        await(album::isFinishing);
        // The detail screen answers the albums list, and the albums list then answers the chooser,
        // in that order.
        returnResult(albums, album);
        returnResult(sherpa, albums);

        // This test does not use pickedPhotoState, so the picked file is not checked here; only
        // the saved state is.
        Intent result = shadowOf(sherpa).getResultIntent();
        Bundle state = result.getBundleExtra("sherpaState");
        assertEquals("facebookAlbums", state.getString("type"));
        assertEquals("Summer", state.getString("album_name"));
        assertEquals(30, new JSONArray(state.getString("album_photos")).length());
        // The state keeps the album's photos and the full album list, which is what lets a replay
        // show them without reloading.
        assertEquals(3, new JSONArray(state.getString("facebook_albums")).length());
    }

    @Test
    public void facebookFriendsPhoto() throws Exception {
        SherpaActivity sherpa = open(SherpaActivity.class, null);
        clickText(sherpa, app.getString(R.string.sherpa_facebook_friends));
        await(() -> shadowOf(sherpa).peekNextStartedActivityForResult() != null);
        FacebookFriendsSherpaActivity friends = openNext(sherpa, FacebookFriendsSherpaActivity.class);
        AdapterView<?> list = (AdapterView<?>) friends.findViewById(R.id.friendsList);
        // The stub server has two friends.
        await(() -> list.getCount() == 2);
        clickRow(list, "Ben Example");
        FacebookFriendsDetailSherpaActivity friend = openNext(friends, FacebookFriendsDetailSherpaActivity.class);
        AdapterView<?> grid = (AdapterView<?>) friend.findViewById(R.id.photoGrid);
        await(() -> grid.getCount() == 3);
        // Grid positions here are single photos, not rows of photos: position 1 is the friend's
        // second photo.
        grid.performItemClick(null, 1, 0);
        await(friend::isFinishing);
        returnResult(friends, friend);
        returnResult(sherpa, friends);

        Bundle state = pickedPhotoState(sherpa);
        assertEquals("facebookFriends", state.getString("type"));
        // The state keys the friend by id, not by the name shown in the row.
        assertEquals("100002", state.getString("friend_uid"));
        assertEquals(2, new JSONArray(state.getString("facebook_friends")).length());
    }

    @Test
    public void camera() {
        SherpaActivity sherpa = open(SherpaActivity.class, null);
        clickText(sherpa, app.getString(R.string.sherpa_take_photo));
        IntentForResult camera = shadowOf(sherpa).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The chooser names the file the camera must write to. The camera then answers with null
        // data, as a real camera may when given an output uri.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(sherpa).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Intent result = shadowOf(sherpa).getResultIntent();
        // The reported uri is the one the chooser passed out. No file is written in this test,
        // which is why pickedPhotoState, with its file-size check, is not used.
        assertEquals(output, ((SherpaActivity.SherpaResult) result.getParcelableExtra("sherpaResult")).uri);
        assertEquals("camera", result.getBundleExtra("sherpaState").getString("type"));
        assertTrue(sherpa.isFinishing());
    }

    /** The device's image index: MediaStore's images table, in memory. */
    public static class MediaIndex extends ContentProvider {
        /**
         * create(null) opens an in-memory database, so every provider instance starts empty.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // The table has just the row id and the bucket name. Row ids come from insertion
            // order, counting from 1.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored, so every query on this authority reads the one images table.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the uri: the third insert under the external images
            // uri yields that uri plus "/3".
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // delete and update are no-ops that report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void localAlbumPhoto() {
        // Registering under MediaStore.AUTHORITY sends the app's media queries through the content
        // resolver to this provider.
        MediaIndex index = Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        // Rows get ids 1 to 5, so Camera holds 1, 3 and 5, beach holds 2 and Screenshots holds 4.
        String[] buckets = {"Camera", "beach", "Camera", "Screenshots", "Camera"};
        for (String bucket : buckets) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
            index.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        SherpaActivity sherpa = open(SherpaActivity.class, null);
        clickText(sherpa, app.getString(R.string.sherpa_choose_photo));
        PhotoAlbumsSherpaActivity albums = openNext(sherpa, PhotoAlbumsSherpaActivity.class);
        AdapterView<?> list = (AdapterView<?>) albums.findViewById(R.id.albumsList);
        // The five images fall into three distinct buckets, so the list has three rows.
        await(() -> list.getCount() == 3);
        // Camera was inserted first, yet beach is the first row, so the albums are not listed in
        // insertion order.
        assertEquals("beach (1)", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        clickRow(list, "Camera (3)");
        PhotoAlbumsSherpaDetailActivity album = openNext(albums, PhotoAlbumsSherpaDetailActivity.class);
        AdapterView<?> grid = (AdapterView<?>) album.findViewById(R.id.photoGrid);
        await(() -> grid.getCount() == 3);
        grid.performItemClick(null, 1, 0); // newest first: 5, 3, 1
        // There is no await here; returnResult's finishing check shows that the pick finished the
        // detail screen at once.
        returnResult(albums, album);
        returnResult(sherpa, albums);

        Intent result = shadowOf(sherpa).getResultIntent();
        // Position 1 in the order 5, 3, 1 is id 3, so the returned uri is the images uri with "3"
        // appended.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3"),
                ((SherpaActivity.SherpaResult) result.getParcelableExtra("sherpaResult")).uri);
        Bundle state = result.getBundleExtra("sherpaState");
        assertEquals("photoAlbums", state.getString("type"));
        assertEquals("Camera", state.getString("bucket"));
        assertEquals(1, state.getInt("position"));
    }

    @Test
    public void localAlbumsListWithImagesOutsideAnyBucket() {
        MediaIndex index = Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        // The middle image has no bucket name at all.
        String[] buckets = {"Camera", null, "beach"};
        for (String bucket : buckets) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
            index.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        PhotoAlbumsSherpaActivity albums = open(PhotoAlbumsSherpaActivity.class, null);
        AdapterView<?> list = (AdapterView<?>) albums.findViewById(R.id.albumsList);
        // Two named buckets and one image without a bucket still make three rows, so the
        // bucketless image gets a row of its own.
        await(() -> list.getCount() == 3);
        assertEquals("beach (1)", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    private static Bundle state(String... keysAndValues) {
        Bundle state = new Bundle();
        // Arguments are read as key, value pairs; for example state("type", "camera") holds
        // type=camera. An odd count throws at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            state.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return state;
    }

    private static Intent withState(Bundle state) {
        return new Intent().putExtra("sherpaState", state);
    }

    @Test
    public void replayOpensTheLastSourceWithItsState() {
        // An open session lets the Facebook sources start at once; the signed-out case is covered
        // by replayOfFacebookAlbumsSignsInFirst.
        Session.openActiveSession(null, false, Collections.<String>emptyList(), null);
        // Each row pairs a saved "type" with the activity that a replay of that type must start.
        Object[][] sources = {{"photoAlbums", PhotoAlbumsSherpaActivity.class}, {"googleImages", GoogleImagesSherpaActivity.class},
                {"facebookAlbums", FacebookAlbumsSherpaActivity.class}, {"facebookFriends", FacebookFriendsSherpaActivity.class},
                {"photoCollection", DocomoSherpaActivity.class}};
        for (Object[] source : sources) {
            // The extra "bucket" key is added for every type, to show the whole state bundle is
            // passed on untouched, whatever the source.
            Bundle state = state("type", (String) source[0], "bucket", "Camera");
            SherpaActivity sherpa = open(SherpaActivity.class, withState(state));
            Intent next = shadowOf(sherpa).getNextStartedActivity();
            assertEquals(((Class<?>) source[1]).getName(), next.getComponent().getClassName());
            assertEquals("Camera", next.getBundleExtra("sherpaState").getString("bucket"));
        }
        // A camera replay starts the capture intent instead of a picker activity.
        SherpaActivity sherpa = open(SherpaActivity.class, withState(state("type", "camera")));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(sherpa).getNextStartedActivity().getAction());
    }

    @Test
    public void replayOfFacebookAlbumsSignsInFirst() {
        Session.setActiveSession(null);
        SherpaActivity sherpa = open(SherpaActivity.class, withState(state("type", "facebookAlbums")));
        // Signing in finishes asynchronously, and the albums picker is started only afterwards.
        await(() -> shadowOf(sherpa).peekNextStartedActivity() != null);
        assertTrue(Session.getActiveSession().isOpened());
        assertEquals(FacebookAlbumsSherpaActivity.class.getName(), shadowOf(sherpa).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void replayShowsTheAlbumAtThePhotoPickedLast() {
        JSONArray photos = new JSONArray();
        // Thirty photos fill 8 rows of 4, so the saved album is complete and needs no load-more
        // row.
        for (int i = 0; i < 30; i++) {
            photos.put(new JSONObject(Collections.singletonMap("picture", "https://graph.facebook.com/images/" + i)));
        }
        Bundle state = state("type", "facebookAlbums", "album_name", "Summer", "album_aid", "5000",
                "album_photos", photos.toString(), "facebook_albums", "[]");
        // Photo 9 lies in row 9 / 4 = 2, the row that holds photos 8 to 11.
        state.putInt("position", 9);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as a phone is
        FacebookAlbumsSherpaActivity albums = open(FacebookAlbumsSherpaActivity.class, withState(state));
        FacebookAlbumsDetailSherpaActivity album = openNext(albums, FacebookAlbumsDetailSherpaActivity.class);
        AdapterView<?> grid = (AdapterView<?>) album.findViewById(R.id.photoGrid);
        assertEquals(8, grid.getCount());
        // Scrolling to the saved photo happens in posted work, which runs only once the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getFirstVisiblePosition()); // the row of photo 9
    }

    @Test
    public void replayRestoresTheImageSearch() {
        Bundle state = state("type", "googleImages", "query", "beach",
                "results", "[{\"tbUrl\":\"https://ajax.googleapis.com/images/1\"},{\"tbUrl\":\"https://ajax.googleapis.com/images/2\"}]");
        GoogleImagesSherpaActivity search = open(GoogleImagesSherpaActivity.class, withState(state));
        assertEquals("beach", ((EditText) search.findViewById(R.id.searchBox)).getText().toString());
        // The grid shows the saved results as soon as the screen is set up, with no await and no
        // search.
        assertEquals(2, ((AdapterView<?>) search.findViewById(R.id.photoGrid)).getCount());
    }
}
