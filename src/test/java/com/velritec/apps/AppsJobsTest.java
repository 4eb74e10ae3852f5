/*
 * Robolectric tests that drive the mini-apps (camera, gallery, thoughts, photo editor and
 * photobox) through the activities each one starts. A test lets an app start its first step, plays
 * the child's answer back with receiveResult, and asserts what the app starts next, ending at
 * PostingActivity with the app's name. The cancel paths check that leaving a step reopens the step
 * before it, and that leaving the first step ends the app with RESULT_CANCELED. pickWithCamera
 * builds SherpaActivity's result from a photo written by StubSession.image. The thoughts test
 * signs in and checks the finished post on the stub server's blog page.
 */
package com.velritec.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.velritec.ColorPickerActivity;
import com.velritec.PostingActivity;
import com.velritec.R;
import com.velritec.SherpaActivity;
import com.velritec.StubSession;
import com.velritec.apps.photobox.PhotoboxCellView;
import com.velritec.apps.photobox.PhotoboxLayout;
import com.velritec.apps.photobox.PhotoboxLayoutsActivity;
import com.velritec.apps.thoughts.ThoughtsCanvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppsJobsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static Intent next(Activity activity, Class<?> started) {
        // This consumes the entry, so each call checks the next activity the app started, in
        // order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent nextAction(Activity activity, String action) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static void assertPosting(Intent posting, String appName) {
        assertEquals(PostingActivity.class.getName(), posting.getComponent().getClassName());
        assertEquals(appName, posting.getStringExtra("appName"));
        // The posting screen is built from the app's intent. If it has already finished after
        // setup, the failure message points at the data uri it could not read.
        PostingActivity screen = Robolectric.buildActivity(PostingActivity.class, posting).setup().get();
        assertTrue("posting can't read " + posting.getData(), !screen.isFinishing());
    }

    /** The photo source screen, with a photo taken by the camera. */
    private static Intent pickWithCamera(Intent sherpaIntent, int color) throws Exception {
        SherpaActivity sherpa = Robolectric.buildActivity(SherpaActivity.class, sherpaIntent).setup().get();
        // Called directly with a null view instead of clicking the camera button.
        sherpa.takePhoto(null);
        Intent capture = nextAction(sherpa, MediaStore.ACTION_IMAGE_CAPTURE);
        // Writes the PNG to the output uri the chooser named, as a camera would, so the chooser
        // has a real file to return.
        StubSession.image((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), color);
        shadowOf(sherpa).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(sherpa).getResultCode());
        // This intent is what the apps receive from the photo source: the picked uri plus the
        // chooser's saved state.
        return shadowOf(sherpa).getResultIntent();
    }

    @Test
    public void cameraHandsItsPhotoToPosting() throws Exception {
        CameraAppActivity camera = Robolectric.buildActivity(CameraAppActivity.class).setup().get();
        // The camera app opens the capture intent as soon as it is set up.
        Intent capture = nextAction(camera, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photo = StubSession.image((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        Intent posting = next(camera, PostingActivity.class);
        assertEquals(photo, posting.getData());
        assertPosting(posting, "Camera");
        // An OK answer from posting ends the app with OK as well.
        shadowOf(camera).receiveResult(posting, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    public void cameraCancelPaths() throws Exception {
        CameraAppActivity camera = Robolectric.buildActivity(CameraAppActivity.class).setup().get();
        Intent capture = nextAction(camera, MediaStore.ACTION_IMAGE_CAPTURE);
        StubSession.image((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        // leaving posting takes a new photo; leaving the camera ends the app
        shadowOf(camera).receiveResult(next(camera, PostingActivity.class), Activity.RESULT_CANCELED, null);
        shadowOf(camera).receiveResult(nextAction(camera, MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void galleryHandsThePickedPhotoToPostingAndReopensOnCancel() throws Exception {
        GalleryAppActivity gallery = Robolectric.buildActivity(GalleryAppActivity.class).setup().get();
        Intent pick = nextAction(gallery, Intent.ACTION_PICK);
        // The pick is made from the device's external image collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The picked photo is a file in the cache directory, not a media-store entry.
        Uri photo = StubSession.image(app, Color.YELLOW);
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent posting = next(gallery, PostingActivity.class);
        assertEquals(photo, posting.getData());
        assertPosting(posting, "Gallery");
        shadowOf(gallery).receiveResult(posting, Activity.RESULT_CANCELED, null);
        // After the cancelled posting the app picks again; cancelling that pick ends the app.
        shadowOf(gallery).receiveResult(nextAction(gallery, Intent.ACTION_PICK), Activity.RESULT_CANCELED, null);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
    }

    @Test
    public void galleryRecreatedWhileThePickerIsOpenTakesItsResult() throws Exception {
        ActivityController<GalleryAppActivity> controller = Robolectric.buildActivity(GalleryAppActivity.class).setup();
        Intent pick = nextAction(controller.get(), Intent.ACTION_PICK);
        // Recreating the activity while the picker is open is what a configuration change does.
        controller.recreate();
        // The new instance must not start a second picker, since the first one is still open.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        Uri photo = StubSession.image(app, Color.YELLOW);
        // The result reaches the recreated instance, which must still go on to posting with the
        // photo.
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, next(controller.get(), PostingActivity.class).getData());
        // Exactly one posting screen is started for the one pick.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** Opens the thoughts app and enters the text in the editor it opens with. */
    private static ThoughtsAppActivity thoughtsWithText(String text) {
        ThoughtsAppActivity thoughts = Robolectric.buildActivity(ThoughtsAppActivity.class).setup().get();
        // The thoughts app opens with a text editor dialog, the latest one shown.
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(editor).getView()).setText(text);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main looper, so it runs only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return thoughts;
    }

    @Test
    public void thoughtsExportLeavesTheCardsBackgroundAtItsSize() {
        ThoughtsAppActivity thoughts = thoughtsWithText("A sunny thought");
        ThoughtsCanvas canvas = (ThoughtsCanvas) thoughts.findViewById(R.id.canvas);
        Rect shown = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        // A shown width other than 640 makes the 640-wide export a real resize.
        assertTrue(canvas.getWidth() > 0 && canvas.getWidth() != 640);
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        // Drawing at the shown size both before and after the export shows whether the export
        // leaves the background resized.
        assertEquals(640, canvas.getBitmapOfSize(640, 640).getWidth());
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        // The background must keep the bounds of the view as shown, not the 640 by 640 export
        // size.
        assertEquals(shown, canvas.getBackground().getBounds());
    }

    @Test
    public void thoughtsPostsItsTextCardWithTheTextAsBody() throws Exception {
        // A signed-in session lets the post reach the stub server's blog.
        StubSession.signIn(app, "anna", "anna-pass");
        ThoughtsAppActivity thoughts = thoughtsWithText("A sunny thought");
        ThoughtsCanvas canvas = (ThoughtsCanvas) thoughts.findViewById(R.id.canvas);
        assertEquals("A sunny thought", canvas.getText());

        thoughts.findViewById(R.id.backgroundColorButton).performClick();
        Intent pickColor = next(thoughts, ColorPickerActivity.class);
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pickColor).setup().get();
        GridView colors = (GridView) picker.findViewById(R.id.colorGrid);
        // Grid items are colours stored as Integer values; item 6 is the one picked.
        int chosen = (Integer) colors.getAdapter().getItem(6);
        colors.performItemClick(null, 6, 6);
        shadowOf(thoughts).receiveResult(pickColor, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(chosen, ((ColorDrawable) canvas.getBackground()).getColor());

        // The fake menu item carries only a title, the same string resource the app's post action
        // uses.
        thoughts.onOptionsItemSelected(new RoboMenuItem().setTitle(thoughts.getString(R.string.app_menu_do_post)));
        Intent posting = next(thoughts, PostingActivity.class);
        assertEquals("A sunny thought", posting.getStringExtra("body"));
        // Stored in the "auth" preferences before the posting screen is built.
        app.getSharedPreferences("auth", 0).edit().putBoolean("postToFacebook", false).commit();
        PostingActivity screen = Robolectric.buildActivity(PostingActivity.class, posting).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem().setTitle(screen.getString(R.string.app_menu_do_post)));
        // The posting screen finishing marks the upload as done.
        StubSession.await(screen::isFinishing);
        String blog = StubSession.get(app, "https://photoshare.example/mobile_app/blog/me");
        // The blog page must show the text as the post's body and credit the Thoughts app.
        assertTrue(blog, blog.contains("<p class=\"body\">A sunny thought</p>") && blog.contains("via Thoughts"));

        // An OK answer from posting ends the thoughts app.
        shadowOf(thoughts).receiveResult(posting, Activity.RESULT_OK, null);
        assertTrue(thoughts.isFinishing());
    }

    @Test
    public void photoEditorGoesThroughInstructionsSourceAndEditorToPosting() throws Exception {
        ActivityController<AviaryAppActivity> controller = Robolectric.buildActivity(AviaryAppActivity.class).setup();
        AviaryAppActivity editorApp = controller.get();
        ShadowActivity shadow = shadowOf(editorApp);
        // the editor opens first (on a placeholder), the instructions on top of it
        Intent instructions = next(editorApp, AviaryInstructionsActivity.class);
        next(editorApp, FeatherActivity.class);
        AviaryInstructionsActivity help = Robolectric.buildActivity(AviaryInstructionsActivity.class, instructions).setup().get();
        help.findViewById(R.id.start).performClick();
        // The instructions screen starts the editor app again, and that intent reaches the
        // existing instance as a new intent.
        controller.newIntent(shadowOf(help).getNextStartedActivity());

        // After the instructions, the app asks for a photo from the chooser.
        Intent sherpa = next(editorApp, SherpaActivity.class);
        shadow.receiveResult(sherpa, Activity.RESULT_OK, pickWithCamera(sherpa, Color.MAGENTA));
        Intent edit = next(editorApp, FeatherActivity.class);
        FeatherActivity feather = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        // The editor sets RESULT_OK as soon as it is set up here, so its result intent can be
        // forwarded without any editing.
        assertEquals(Activity.RESULT_OK, shadowOf(feather).getResultCode());
        shadow.receiveResult(edit, Activity.RESULT_OK, shadowOf(feather).getResultIntent());
        Intent posting = next(editorApp, PostingActivity.class);
        assertEquals("file", posting.getData().getScheme());
        assertPosting(posting, "Photo Editor");

        // leaving posting reopens the editor; leaving the editor reopens the same photo source
        shadow.receiveResult(posting, Activity.RESULT_CANCELED, null);
        shadow.receiveResult(next(editorApp, FeatherActivity.class), Activity.RESULT_CANCELED, null);
        // The chooser's saved state came back with the camera pick, so the photo source reopens as
        // a camera replay.
        Intent again = next(editorApp, SherpaActivity.class);
        assertEquals("camera", again.getBundleExtra("sherpaState").getString("type"));
        // leaving the photo source shows the instructions again
        shadow.receiveResult(again, Activity.RESULT_CANCELED, null);
        next(editorApp, AviaryInstructionsActivity.class);
    }

    @Test
    public void backOnTheInstructionsEndsThePhotoEditor() {
        ActivityController<AviaryAppActivity> controller = Robolectric.buildActivity(AviaryAppActivity.class).setup();
        Intent instructions = next(controller.get(), AviaryInstructionsActivity.class);
        AviaryInstructionsActivity help = Robolectric.buildActivity(AviaryInstructionsActivity.class, instructions).setup().get();
        help.onBackPressed();
        // Backing out of the instructions starts the editor app again, and the app takes that as
        // the cue to end.
        controller.newIntent(shadowOf(help).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void photoboxFillsTheChosenLayoutAndPostsTheCollage() throws Exception {
        PhotoboxAppActivity box = Robolectric.buildActivity(PhotoboxAppActivity.class).setup().get();
        PhotoboxLayout layout = (PhotoboxLayout) box.findViewById(R.id.photobox);
        // The photobox starts with a two-cell layout.
        assertEquals(2, layout.getChildCount());

        box.chooseLayout(null);
        Intent layouts = next(box, PhotoboxLayoutsActivity.class);
        PhotoboxLayoutsActivity chooser = Robolectric.buildActivity(PhotoboxLayoutsActivity.class, layouts).setup().get();
        GridView grid = (GridView) chooser.findViewById(R.id.GridView);
        // The layout at position 1 of the grid has four cells.
        grid.performItemClick(null, 1, -1);
        shadowOf(box).receiveResult(layouts, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(4, layout.getChildCount());

        for (int i = 0; i < 4; i++) {
            ((PhotoboxCellView) layout.getChildAt(i)).getChildAt(0).performClick();
            Intent sherpa = next(box, SherpaActivity.class);
            // Each cell gets its own colour: i=0 gives rgb(0, 80, 200) and i=3 gives rgb(180, 80,
            // 200).
            shadowOf(box).receiveResult(sherpa, Activity.RESULT_OK, pickWithCamera(sherpa, Color.rgb(60 * i, 80, 200)));
            // The picked image is cached under the cell's index.
            assertNotNull(box.getCachedImage(i));
        }
        box.onOptionsItemSelected(new RoboMenuItem().setTitle(box.getString(R.string.app_menu_do_post)));
        assertPosting(next(box, PostingActivity.class), "Photobox");
    }
}
