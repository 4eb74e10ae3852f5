/*
 * Robolectric tests of the chat screens with no server behind them. setUp initializes the SDK and
 * points the AsyncTask executor and both AndroidExecutors executors at one in-memory list, so
 * tasks are recorded but never run. tearDown puts the original executors back. Each test builds a
 * screen, checks the strings, drawables and views it shows, and in one case counts the recorded
 * tasks.
 */
package com.sydania.franklysdk.app;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.os.AndroidExecutors;
import com.sydania.franklysdk.widget.FilterSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screens start and show their views with the SDK's resources. Background work
 * (sign-in, server calls) is only queued, so nothing here needs the network.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * Every task handed to a replaced executor is added here and never run, so the screens stay in
     * their state before any network reply.
     */
    private final List<Runnable> queued = new ArrayList<>();
    private Application app;
    private Executor poolExecutor;
    private Executor serialExecutor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FranklySdk.initialize(app);
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // The static executors are saved before they are replaced so that tearDown can restore
        // them. Otherwise, later tests in the same JVM would keep adding to this list.
        poolExecutor = AndroidExecutors.THREAD_POOL_EXECUTOR;
        AndroidExecutors.THREAD_POOL_EXECUTOR = queued::add;
        serialExecutor = AndroidExecutors.SERIAL_EXECUTOR;
        AndroidExecutors.SERIAL_EXECUTOR = queued::add;
    }

    @After
    public void tearDown() {
        // reset restores the AsyncTask executor that setUp replaced.
        ShadowPausedAsyncTask.reset();
        AndroidExecutors.THREAD_POOL_EXECUTOR = poolExecutor;
        AndroidExecutors.SERIAL_EXECUTOR = serialExecutor;
    }

    /** The message list's anchor view also takes a list without header views. */
    @Test
    public void theAnchorViewTakesAListWithoutHeaders() {
        // A bare activity serves only as the context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        com.sydania.franklysdk.widget.AnchorAdapterView view = new com.sydania.franklysdk.widget.AnchorAdapterView(activity);
        MessageListAdapter adapter = new MessageListAdapter(activity);
        view.setAdapter(adapter);
        // There are no assertions; the test passes as long as setting the adapter and notifying
        // the change throw nothing.
        adapter.notifyDataSetChanged();
    }

    @Test
    public void roomListShowsEmptyStateSignInProgressAndProfileItem() {
        // setup runs the activity through create, start and resume.
        ActivityController<RoomListActivity> controller = Robolectric.buildActivity(RoomListActivity.class).setup();
        RoomListActivity activity = controller.get();

        TextView empty = (TextView) activity.findViewById(R.id.empty_content);
        assertEquals(app.getString(R.string.frankly_sdk_message_room_list_empty), empty.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so the empty text must have an
        // image above it.
        assertNotNull(empty.getCompoundDrawables()[1]);
        ListView list = (ListView) activity.findViewById(R.id.frankly_sdk_room_list_view);
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Idling runs UI work posted to the main looper, not the recorded tasks. After that, the
        // profile menu item must exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.frankly_sdk_action_profile));
        // At least two background tasks must have been started and held during creation and the
        // idle.
        assertTrue(queued.size() >= 2);
        // The rest of the lifecycle is run so the screen does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void roomForAnonymousUserLocksInputAndFiltersStickyMessages() {
        // The room is built in memory, so opening it needs no server call.
        Room room = new Room(7L, 1L, "Lobby", "", "", "", Room.Status.ACTIVE, false, false, 1L, null);
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class,
                RoomActivity.newIntent(app, 0, null, room)).setup();
        RoomActivity activity = controller.get();

        TextView locked = (TextView) activity.findViewById(R.id.frankly_sdk_input_message);
        // This checks the locked-input text for the anonymous case named in the test.
        assertEquals(app.getString(R.string.frankly_sdk_message_locked_input), locked.getText().toString());
        TextView empty = (TextView) activity.findViewById(R.id.empty_content);
        assertEquals(app.getString(R.string.frankly_sdk_message_list_empty), empty.getText().toString());

        // Posted UI work runs before the window is searched for the filter switch.
        shadowOf(Looper.getMainLooper()).idle();
        // The switch is found by walking the whole window, so its place in the layout does not
        // matter.
        CompoundButton filter = findFilterSwitch(activity.getWindow().getDecorView());
        filter.setChecked(true);
        // Checking the switch must hide the input's parent container and switch the empty text to
        // the sticky-only message.
        assertEquals(View.GONE, ((View) locked.getParent()).getVisibility());
        assertEquals(app.getString(R.string.frankly_sdk_message_list_empty_sticky_messages), empty.getText().toString());
        // Paused, the screens unregister their receivers, so later tests' broadcasts miss them.
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first search that returns the first FilterSwitch in the tree, or null if there is
     * none.
     */
    private static FilterSwitch findFilterSwitch(View view) {
        if (view instanceof FilterSwitch) {
            return (FilterSwitch) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                FilterSwitch found = findFilterSwitch(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
