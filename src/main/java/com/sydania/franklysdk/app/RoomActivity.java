/*
 * Runs a chat room screen. It reads the user id, ban info and room from its launch intent, then
 * adds a message list fragment and either a locked or a sending input fragment. While resumed, it
 * listens for room changes, ban changes and websocket connectivity, refreshes room and ban data in
 * the background, and queues a join on a serial executor. Pausing cancels those refreshes, drops
 * the listeners and queues a leave. Fragments report progress through callbacks that share one
 * activity indicator, and an action-bar toggle filters sticky messages and hides the input box.
 */
package com.sydania.franklysdk.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.model.BanInfo;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.network.impl.WebSocketFranklyClient;
import com.sydania.franklysdk.os.AndroidExecutors;
import com.sydania.franklysdk.os.AsyncTaskExecutor;
import com.sydania.franklysdk.service.Manager;
import com.sydania.franklysdk.service.RoomManager;
import com.sydania.franklysdk.service.UserManager;
import com.sydania.franklysdk.util.DebugUtils;
import com.sydania.franklysdk.util.LocalBroadcastHelper;
import com.sydania.franklysdk.util.LogUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Hosted fragments call back into this activity: input fragments report sent messages, and any
 * fragment reports progress start and stop.
 */
public class RoomActivity extends AppCompatActivity
        implements MessageInputFragment.OnMessageSentListener, OnProgressChangedListener {

    /**
     * Namespaces the extra keys below so they are unique to the SDK package.
     */
    private static final String PREFIX = FranklySdk.PACKAGE_NAME;

    public static final String EXTRA_USER_ID = PREFIX + ".userId";
    public static final String EXTRA_BAN_INFO = PREFIX + ".banInfo";
    public static final String EXTRA_ROOM = PREFIX + ".room";

    /**
     * These three fields start from the intent and are later replaced by change listeners and the
     * refresh task.
     */
    private long userId;
    private BanInfo banInfo;
    private Room room;
    private View activityIndicator;
    private FrameLayout messageListLayout;
    /**
     * Applicants are compared by identity, not equals, so two distinct but equal objects count
     * separately. Adding the same object twice counts once, so one stop clears it.
     */
    private final Set<Object> progressApplicants = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private RoomManager roomManager;
    private UserManager userManager;
    /**
     * Runs the refresh tasks so that onPause can cancel every one of them in a single call.
     */
    private final AsyncTaskExecutor asyncTaskExecutor = new AsyncTaskExecutor();

    private InputFragment messageInputFragment;
    private MessageListFragment messageListFragment;

    /**
     * The keys must match the ones onCreate reads; banInfo and room travel as parcelable extras.
     */
    public static Intent newIntent(Context context, long userId, BanInfo banInfo, Room room) {
        return new Intent(context, RoomActivity.class)
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_BAN_INFO, banInfo)
                .putExtra(EXTRA_ROOM, room);
    }

    /**
     * A null room is ignored and the previous room and title stay. Otherwise a blank title falls
     * back to the id, e.g. a null or "  " title on room 42 shows "Room : id=42".
     */
    private void bindView(Room room) {
        if (room == null) {
            return;
        }
        this.room = room;
        final String title = room.getTitle();
        if (StringUtils.isNotBlank(title)) {
            setTitle(title);
        } else {
            setTitle("Room : id=" + room.getId());
        }
    }

    /**
     * Shows the toast before finishing, since the activity goes away right after.
     */
    private void finishByDeletion() {
        Toast.makeText(this, R.string.frankly_sdk_room_has_been_deleted, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugUtils.setStrictMode(this);
        setContentView(R.layout.frankly_sdk_room);
        activityIndicator = findViewById(R.id.frankly_sdk_activity_indicator);
        // The indicator stays hidden until a fragment calls onProgressStart.
        activityIndicator.setVisibility(View.GONE);

        final Intent intent = getIntent();
        // A missing user id extra reads as 0.
        userId = intent.getLongExtra(EXTRA_USER_ID, 0);
        banInfo = intent.getParcelableExtra(EXTRA_BAN_INFO);
        room = intent.getParcelableExtra(EXTRA_ROOM);

        messageListLayout =
                (FrameLayout) findViewById(R.id.frankly_sdk_message_list_container);
        // The intent must carry a room, because room.getId() dereferences it here.
        messageListFragment = MessageListFragment.newInstance(userId, banInfo, room.getId());
        boolean isAnonymous = userId == Authenticator.ANONYMOUS_APP_USER_ID;
        // The anonymous check runs first and short-circuits, so anonymous users never touch
        // banInfo and it may be null for them. Everyone else must have ban info.
        if (isAnonymous || banInfo.isBanned()) {
            messageInputFragment = LockedInputFragment.newInstance(userId, banInfo);
        } else {
            messageInputFragment = MessageInputFragment.newInstance(userId, room.getId());
        }

        // Both fragments go in one transaction, so they appear together.
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frankly_sdk_message_list_container, messageListFragment);
        fragmentTransaction.add(R.id.frankly_sdk_message_input_box_container, messageInputFragment);
        fragmentTransaction.commit();

        roomManager = RoomManager.getInstance(this);
        userManager = UserManager.getInstance(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebSocketActivator.setup(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.frankly_sdk_room, menu);
        // The filter item's action view is cast to CompoundButton, so the menu layout must supply
        // a checkable view there.
        final MenuItem filterStickyMessagesMenuItem = menu.findItem(R.id.frankly_sdk_filter_sticky_messages);
        CompoundButton filterStickyMessagesCompoundButton = (CompoundButton)
                MenuItemCompat.getActionView(filterStickyMessagesMenuItem);
        final FilterStickyMessagesOnCheckedChangeListener filterStickyMessagesOnCheckedChangeListener =
                new FilterStickyMessagesOnCheckedChangeListener(this);
        filterStickyMessagesCompoundButton.setOnCheckedChangeListener(filterStickyMessagesOnCheckedChangeListener);
        final FilterStickyMessagesOnLongClickListener filterStickyMessagesLongClickListener =
                new FilterStickyMessagesOnLongClickListener(filterStickyMessagesMenuItem);
        filterStickyMessagesCompoundButton.setOnLongClickListener(filterStickyMessagesLongClickListener);
        return true;
    }

    @Override
    public void onMessageSent() {
        // Jumps to the newest message so the one just sent is visible.
        messageListFragment.scrollToLast();
    }

    @Override
    public void onProgressStart(Object applicant) {
        progressApplicants.add(applicant);
        activityIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressStop(Object applicant) {
        // Removing an applicant that was never added changes nothing in the set.
        progressApplicants.remove(applicant);
        // The indicator hides only when the last applicant stops. For example, with A and B
        // running, stopping A leaves it shown.
        if (progressApplicants.isEmpty()) {
            activityIndicator.setVisibility(View.GONE);
        }
        // The message list is made visible on every stop, even while other applicants are still
        // running.
        messageListLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the current room title before the listeners start delivering updates.
        bindView(room);
        userManager.registerForBanInfoChanges(banInfoOnChangeListener);
        roomManager.registerForChanges(roomOnChangeListener);
        LocalBroadcastHelper.register(this, webSocketStateListener,
                WebSocketFranklyClient.CONNECTIVITY_ACTION);
        // The refresh pulls the latest room and ban info, while the join is serialised behind any
        // pending leave from an earlier pause.
        asyncTaskExecutor.execute(new RefreshAsyncTask());
        AndroidExecutors.SERIAL_EXECUTOR.execute(joinRoomTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops in-flight refreshes so their results do not arrive after the activity is paused.
        asyncTaskExecutor.cancelAll(false);
        userManager.unregisterForBanInfoChanges(banInfoOnChangeListener);
        roomManager.unregisterForChanges(roomOnChangeListener);
        LocalBroadcastHelper.unregister(this, webSocketStateListener);
        // Leave runs on the serial executor, after any join queued before it and before any queued
        // after it, and reads the room field when it executes, not when it is queued.
        AndroidExecutors.SERIAL_EXECUTOR.execute(leaveRoomTask);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    // If no up target can be resolved, this throws, and the screen simply finishes
                    // instead.
                    NavUtils.navigateUpFromSameTask(this);
                } catch (IllegalArgumentException ignored) {
                    finish();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Only updates whose id matches the shown room replace the room field and retitle the screen;
     * updates for other rooms are dropped.
     */
    final Manager.OnChangeListener<Room> roomOnChangeListener = new Manager.OnChangeListener<Room>() {

        @Override
        public void onChange(List<Room> changedRooms) {
            for (Room changedRoom : changedRooms) {
                onChange(changedRoom);
            }
        }

        @Override
        public void onChange(Room changedRoom) {
            if (room.getId().equals(changedRoom.getId())) {
                room = changedRoom;
                bindView(room);
            }
        }

        @Override
        public void onDelete(long id) {
            // Deleting the room currently shown closes the screen with a toast.
            if (room.getId().equals(id)) {
                finishByDeletion();
            }
        }
    };

    /**
     * The screen finishes only when the banned flag flips, because onCreate chose the input
     * fragment from that flag. For example, going from false to true shows the banned toast and
     * finishes. The field is updated in either case, and the existing banInfo must be non-null.
     */
    private void updateBanInfo(BanInfo banInfo) {
        boolean oldBannedFlag = this.banInfo.isBanned();
        boolean newBannedFlag = banInfo.isBanned();
        if (oldBannedFlag != newBannedFlag) {
            Toast.makeText(this, newBannedFlag ? R.string.frankly_sdk_message_user_banned :
                    R.string.frankly_sdk_message_user_unbanned, Toast.LENGTH_SHORT).show();
            finish();
        }
        this.banInfo = banInfo;
    }

    final Manager.OnChangeListener<BanInfo> banInfoOnChangeListener = new Manager.OnChangeListener<BanInfo>() {

        @Override
        public void onChange(List<BanInfo> banInfoList) {
            for (BanInfo banInfo : banInfoList) {
                // The list form filters by this user's id, but the single-item form passes any
                // BanInfo straight to updateBanInfo.
                if (banInfo.getUserId() == userId) {
                    onChange(banInfo);
                }
            }
        }

        @Override
        public void onChange(BanInfo banInfo) {
            updateBanInfo(banInfo);
        }

        @Override
        public void onDelete(long id) {
            // Do nothing
        }
    };

    /**
     * Reads the room field when it runs, so a join queued before a room update still uses the
     * newest room. An IOException is only logged and is not retried here.
     */
    private Runnable joinRoomTask = new Runnable() {

        @Override
        public void run() {
            try {
                roomManager.join(room);
            } catch (IOException e) {
                LogUtils.d(RoomActivity.class, "Failed to send join", e);
            }
        }
    };

    private Runnable leaveRoomTask = new Runnable() {

        @Override
        public void run() {
            try {
                roomManager.leave(room);
            } catch (IOException e) {
                LogUtils.d(RoomActivity.class, "Failed to send leave", e);
            }
        }
    };

    private BroadcastReceiver webSocketStateListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if (intentAction.equals(WebSocketFranklyClient.CONNECTIVITY_ACTION)) {
                final boolean connected =
                        intent.getBooleanExtra(WebSocketFranklyClient.EXTRA_CONNECTED, false);
                if (connected) {
                    AndroidExecutors.SERIAL_EXECUTOR.execute(joinRoomTask);
                }
            }
        }
    };

    /**
     * Runs off the main thread to fetch data, then applies results on the main thread. Anonymous
     * users skip the ban info fetch and get null. If fetching the ban info throws, the room fetch
     * is skipped too, and nothing is applied.
     */
    class RefreshAsyncTask extends AsyncTask<Void, Void, Void> {

        private IOException exception;
        private BanInfo banInfo;
        private Room room;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                banInfo = userId == Authenticator.ANONYMOUS_APP_USER_ID ? null : userManager.getBanInfo();
                // The task's own room field shadows the activity's, so the id is read from the
                // activity explicitly.
                room = roomManager.get(RoomActivity.this.room.getId());
            } catch (IOException e) {
                this.exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (exception == null) {
                if (banInfo != null) {
                    updateBanInfo(banInfo);
                }
                // A null room from the fetch leaves the current room unchanged, because bindView
                // ignores null.
                bindView(room);
            }
        }
    }

    /**
     * These are static nested classes with an explicit activity reference rather than anonymous
     * inner classes.
     */
    private static final class FilterStickyMessagesOnCheckedChangeListener
            implements CompoundButton.OnCheckedChangeListener {

        private final RoomActivity roomActivity;

        private FilterStickyMessagesOnCheckedChangeListener(RoomActivity roomActivity) {
            this.roomActivity = roomActivity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Filtering on hides the keyboard and slides the input box out and hides it. Filtering
            // off slides it back in. The input fragment's view must exist at this point.
            roomActivity.messageListFragment.setFiltered(isChecked);
            roomActivity.messageInputFragment.hideSoftInput();
            final View messageInputView = roomActivity.messageInputFragment.getView();
            final Context context = messageInputView.getContext();
            final int visibility =  isChecked ? View.GONE : View.VISIBLE;
            messageInputView.startAnimation(AnimationUtils.loadAnimation(context, isChecked ? R.anim.frankly_sdk_slide_out_down :
                    R.anim.frankly_sdk_slide_in_up));
            messageInputView.setVisibility(visibility);
        }
    }

    private static final class FilterStickyMessagesOnLongClickListener implements View.OnLongClickListener {

        private final MenuItem filterStickyMessagesMenuItem;

        private FilterStickyMessagesOnLongClickListener(MenuItem filterStickyMessagesMenuItem) {
            this.filterStickyMessagesMenuItem = filterStickyMessagesMenuItem;
        }

        /**
         * Shows the item title as a toast near the long-pressed view and returns true to consume
         * the press.
         */
        @Override
        public boolean onLongClick(View view) {
            final Context context = view.getContext();
            final int[] screenPos = new int[2];
            final Rect displayFrame = new Rect();
            view.getLocationOnScreen(screenPos);
            view.getWindowVisibleDisplayFrame(displayFrame);
            final int width = view.getWidth();
            final int height = view.getHeight();
            final int midy = screenPos[1] + height / 2;
            int referenceX = screenPos[0] + width / 2;
            // With RIGHT gravity the x offset is measured from the right edge, so a left-to-right
            // layout converts it. For example, a screen 1080 wide with the centre at 1000 gives an
            // offset of 80.
            if (ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_LTR) {
                DisplayMetrics screen = context.getResources().getDisplayMetrics();
                referenceX = screen.widthPixels - referenceX;
            }
            Toast cheatSheet = Toast.makeText(context, filterStickyMessagesMenuItem.getTitle(), Toast.LENGTH_SHORT);
            // When the view's vertical centre lies above the bottom of the visible frame, the hint
            // appears just below the item, at its top plus its height. Otherwise it falls back to
            // bottom-centre.
            if (midy < displayFrame.height()) {
                cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT, referenceX, screenPos[1] + height - displayFrame.top);
            } else {
                cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
            }
            cheatSheet.show();
            return true;
        }
    }
}
