/*
 * Shows the list of chat rooms and lets the user open a room, subscribe to or unsubscribe from it,
 * or open their profile. Each onResume registers for room changes and room-count broadcasts, then
 * starts two background loads: one resolves the app user id and ban info, the other fetches the
 * room list into the adapter. onPause cancels the tracked tasks and unregisters both listeners, so
 * updates reach the adapter only while the activity is in the foreground. The user id and ban info
 * gate profile and subscribe actions, and are null until the user-info task succeeds.
 */
package com.sydania.franklysdk.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.model.BanInfo;
import com.sydania.franklysdk.model.Room;
import com.sydania.franklysdk.model.RoomCounts;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.os.AsyncTaskExecutor;
import com.sydania.franklysdk.os.GetUserAsyncTask;
import com.sydania.franklysdk.os.SubscribeRoomAsyncTask;
import com.sydania.franklysdk.service.Manager;
import com.sydania.franklysdk.service.RoomManager;
import com.sydania.franklysdk.service.UserManager;
import com.sydania.franklysdk.util.DebugUtils;
import com.sydania.franklysdk.util.LocalBroadcastHelper;
import com.sydania.franklysdk.util.LogUtils;
import com.sydania.franklysdk.widget.RobotoTextView;

import java.util.Collections;
import java.util.List;

public class RoomListActivity extends AppCompatActivity {

    private static final String PREFIX = FranklySdk.PACKAGE_NAME;

    /**
     * Preference file that holds the two first-time flags below; each flag defaults to true when
     * absent, meaning the explanatory dialog has not yet been acknowledged.
     */
    private static final String PREF_FILE = PREFIX + ".room_action";

    private static final String KEY_FIRST_SUBSCRIBING = PREFIX + ".first_subscribing";

    private static final String KEY_FIRST_UNSUBSCRIBING = PREFIX + ".first_unsubscribing";

    private SwipeRefreshLayout swipeRefresh;

    private ListView listView;

    private View footerView;

    private SwipeRefreshLayout emptyView;

    private RobotoTextView emptyContent;

    private RoomListAdapter roomListAdapter;

    private View activityIndicator;

    private RoomManager roomManager = null;

    private UserManager userManager = null;

    private RoomListOnChangeListener roomListOnChangeListener = null;

    private RoomCountUpdateListener roomCountUpdateListener = null;

    /**
     * Stays null until RetrieveUserInfoAsyncTask finishes without error; compared against the
     * anonymous id to decide between the login prompt and the real action.
     */
    private Long userId = null;

    /**
     * Left null for anonymous users and while loading, which makes OnRequestSubscribeListener
     * ignore subscribe taps.
     */
    private BanInfo banInfo;

    /**
     * Tracks tasks started through it so onPause can cancel them together; tasks started with
     * plain execute() are not tracked here.
     */
    private final AsyncTaskExecutor asyncTaskExecutor = new AsyncTaskExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Strict mode flags disk and network work on the main thread, which is why preference
        // reads and loads below run in background tasks.
        DebugUtils.setStrictMode(this);

        setContentView(R.layout.frankly_sdk_room_list);

        activityIndicator = findViewById(R.id.frankly_sdk_activity_indicator);
        activityIndicator.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.frankly_sdk_swipe_refresh);
        swipeRefresh.setOnRefreshListener(swipeRefreshListener);

        roomListAdapter = new RoomListAdapter(this);
        roomListAdapter.setOnRequestSubscribeListener(new OnRequestSubscribeListener());

        emptyView = (SwipeRefreshLayout) findViewById(android.R.id.empty);
        emptyView.setOnRefreshListener(swipeRefreshListener);

        emptyContent = (RobotoTextView) findViewById(R.id.empty_content);
        // The error icon is dimmed by the configured alpha and placed above the empty-state text.
        Drawable emptyIcon = getResources().getDrawable(R.drawable.frankly_sdk_icon_error);
        emptyIcon.setAlpha(getResources().getInteger(R.integer.frankly_sdk_icon_empty_state_alpha_color));
        emptyContent.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);
        emptyContent.setText(R.string.frankly_sdk_message_room_list_empty);

        listView = (ListView) findViewById(R.id.frankly_sdk_room_list_view);

        footerView = getLayoutInflater().inflate(R.layout.frankly_sdk_logo_footer, listView, false);

        /// setup ListView ///
        listView.setEmptyView(emptyView);
        // The footer is added before setAdapter and removed straight away so the list wraps the
        // adapter in a footer-capable adapter; this lets GetRoomListAsyncTask add the footer later
        // on platforms that require a footer at setAdapter time.
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(roomListAdapter);
        listView.removeFooterView(footerView);
        listView.setOnItemClickListener(new RoomClickListener());

        /// setup data ///
        userManager = UserManager.getInstance(this);
        roomManager = RoomManager.getInstance(this);

        roomListOnChangeListener = new RoomListOnChangeListener();
        roomCountUpdateListener = new RoomCountUpdateListener();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebSocketActivator.setup(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        roomManager.registerForChanges(roomListOnChangeListener);
        LocalBroadcastHelper.register(this, roomCountUpdateListener,
                LocalBroadcastHelper.ACTION_UPDATE_ROOM_COUNT);
        // Clears cached adapter state before the fresh room load below refills it.
        roomListAdapter.resetCache();

        // Both loads run on the default AsyncTask executor rather than asyncTaskExecutor, so
        // cancelAll in onPause does not reach them.
        new RetrieveUserInfoAsyncTask().execute();
        new GetRoomListAsyncTask(false).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // false lets running tasks finish their current work without interruption; only their
        // completion callbacks are skipped.
        asyncTaskExecutor.cancelAll(false);
        roomListAdapter.cancelAsyncTasks(false);

        LocalBroadcastHelper.unregister(this, roomCountUpdateListener);
        roomManager.unregisterForChanges(roomListOnChangeListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.frankly_sdk_room_list, menu);

        final MenuItem profileItem = menu.findItem(R.id.frankly_sdk_action_profile);
        // mutate() gives this icon its own state, so the color filter does not tint other users of
        // the same drawable.
        Drawable profileIcon = getResources().getDrawable(R.drawable.frankly_sdk_profile_card).mutate();
        profileIcon.setColorFilter(getResources().getColor(R.color.frankly_sdk_action_bar_foreground),
                PorterDuff.Mode.SRC_ATOP);
        profileItem.setIcon(profileIcon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            processed = true;
            try {
                // Throws IllegalArgumentException when no parent activity is declared; the
                // activity then just closes.
                NavUtils.navigateUpFromSameTask(this);
            } catch (IllegalArgumentException e) {
                finish();
            }
        } else if (itemId == R.id.frankly_sdk_action_profile) {
            processed = true;
            // Anonymous users get a login prompt instead of a profile; everyone else has their
            // user record fetched first.
            if (userId == Authenticator.ANONYMOUS_APP_USER_ID) {
                AlertDialog loginAlertDialog = DialogUtils.createLoginAlertDialog(this);
                loginAlertDialog.show();
            } else
                showProfile(item);
        } else {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Fetches the user in the background and opens the profile dialog from
     * InternalGetUserAsyncTask.onResult.
     */
    private void showProfile(MenuItem item) {
        InternalGetUserAsyncTask getUserAsyncTask = new InternalGetUserAsyncTask(this, userId, item);
        asyncTaskExecutor.execute(getUserAsyncTask);
    }

    /**
     * Reads the first-time flag off the main thread, then on the main thread either shows the
     * explanatory dialog (flag still true) or subscribes directly. Example: a first subscribe
     * reads the default true and shows the dialog; after "Got it" the flag is false, so the next
     * subscribe skips the dialog.
     */
    private void subscribeRoom(final Room room, final boolean subscribe) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE,
                        MODE_PRIVATE);
                boolean firstTrial = sharedPreferences.getBoolean(
                        subscribe ? KEY_FIRST_SUBSCRIBING : KEY_FIRST_UNSUBSCRIBING, true);
                return firstTrial;
            }

            @Override
            protected void onPostExecute(Boolean firstTrial) {
                super.onPostExecute(firstTrial);
                if (firstTrial)
                    showSubscribeDialog(room, subscribe);
                else {
                    InternalSubscribeRoomAsyncTask internalSubscribeRoomAsyncTask =
                            new InternalSubscribeRoomAsyncTask(room, subscribe);
                    // executeParallel uses the thread pool, so the subscribe request does not
                    // queue behind other serial AsyncTasks.
                    AsyncTaskCompat.executeParallel(internalSubscribeRoomAsyncTask);
                }
            }
        }.execute();
    }

    private void showSubscribeDialog(final Room room, final boolean subscribe) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE,
                MODE_PRIVATE);
        final String key = subscribe ? KEY_FIRST_SUBSCRIBING : KEY_FIRST_UNSUBSCRIBING;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button records the acknowledgement and subscribes; cancel just
                // dismisses, leaving the flag true so the dialog shows again next time.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        sharedPreferences.edit().putBoolean(key, false).apply();
                        InternalSubscribeRoomAsyncTask internalSubscribeRoomAsyncTask =
                                new InternalSubscribeRoomAsyncTask(room, subscribe);
                        AsyncTaskCompat.executeParallel(internalSubscribeRoomAsyncTask);
                        break;
                }
                dialog.dismiss();
            }
        };

        int messageId = subscribe ? R.string.frankly_sdk_message_dialog_subscribe :
                R.string.frankly_sdk_message_dialog_unsubscribe;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(R.string.frankly_sdk_got_it, listener)
                .setNegativeButton(R.string.frankly_sdk_cancel, listener);
        // Only unsubscribing carries a warning title.
        if (!subscribe)
            dialog.setTitle(R.string.frankly_sdk_warning);
        dialog.show();
    }



    private void showRoomView(Room room) {
        Intent intent = RoomActivity.newIntent(this, userId, banInfo, room);
        startActivity(intent);
    }

    /**
     * Shows a blocking progress dialog while the user id, and for signed-in users the ban info,
     * are loaded. Results go into its own fields and are copied to the activity only when no
     * exception occurred.
     */
    private class RetrieveUserInfoAsyncTask extends AsyncTask<Void, Void, Void> {

        private final Context context;
        private Exception exception;
        private ProgressDialog progressDialog;
        private Long userId;
        private BanInfo banInfo;

        public RetrieveUserInfoAsyncTask() {
            context = RoomListActivity.this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, null,
                    getString(R.string.frankly_sdk_authenticating));
        }

        @Override
        protected Void doInBackground(Void... params) {
            Authenticator authenticator = Authenticator.getInstance(context);
            try {
                userId = authenticator.getAppUserId();
                // Ban info is fetched only for non-anonymous users; anonymous users keep banInfo
                // null.
                boolean anonymous = userId == Authenticator.ANONYMOUS_APP_USER_ID;
                if (!anonymous)
                    banInfo = userManager.getBanInfo();
            } catch (Exception e) {
                exception = e;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            DialogUtils.dismissQuietly(progressDialog);
            finish();
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            DialogUtils.dismissQuietly(progressDialog);
            // Any failure in either lookup shows a toast and closes the activity, so the list is
            // never left without a user id.
            if (exception != null) {
                String message = getString(R.string.frankly_sdk_error_authentication_failure);

                LogUtils.d(RoomListActivity.class, message, exception);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                RoomListActivity.this.userId = userId;
                RoomListActivity.this.banInfo = banInfo;
            }
        }
    }

    /**
     * Relays room manager changes to the adapter: a full list replaces contents, a single room is
     * passed to add, and a deletion removes by id.
     */
    private class RoomListOnChangeListener implements Manager.OnChangeListener<Room> {

        @Override
        public void onChange(List<Room> rooms) {
            roomListAdapter.replace(rooms);
        }

        @Override
        public void onChange(Room changedRoom) {
            roomListAdapter.add(changedRoom);
        }

        @Override
        public void onDelete(long id) {
            roomListAdapter.remove(id);
        }
    }

    private class OnRequestSubscribeListener implements RoomListAdapter.OnRequestSubscribeListener {
        @Override
        public void onRequestSubscribe(Room room, boolean subscribe) {
            // Order of checks: anonymous users get the login prompt; otherwise nothing happens
            // until ban info is loaded; banned users get a toast; only remaining users reach
            // subscribeRoom.
            final Context context = RoomListActivity.this;
            boolean userIsAnonymous = userId == Authenticator.ANONYMOUS_APP_USER_ID;

            if (userIsAnonymous)
                DialogUtils.createLoginAlertDialog(context).show();
            else if (banInfo != null)
                if (banInfo.isBanned())
                    Toast.makeText(context, R.string.frankly_sdk_toast_message_user_banned,
                            Toast.LENGTH_SHORT).show();
                else
                    subscribeRoom(room, subscribe);
        }
    }

    /**
     * Loads the room list in the background, shows the result in the adapter and chooses the
     * empty-state text. The stableUpdate flag is stored but not read by the code shown.
     */
    private class GetRoomListAsyncTask extends AsyncTask<Void, Void, List<Room>> {

        private final Context context;

        private final boolean stableUpdate;

        private Exception exception;

        public GetRoomListAsyncTask(boolean stableUpdate) {
            this.stableUpdate = stableUpdate;
            this.context = RoomListActivity.this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The central indicator shows only when neither pull-to-refresh spinner is active, so
            // two progress spinners never appear at once.
            if(!swipeRefresh.isRefreshing() && !emptyView.isRefreshing())
                activityIndicator.setVisibility(View.VISIBLE);
            else
                activityIndicator.setVisibility(View.INVISIBLE);
        }

        @Override
        protected List<Room> doInBackground(Void... params) {
            List<Room> roomList;
            RoomManager roomManager = RoomManager.getInstance(context);
            try {
                roomList = roomManager.get();
            } catch (Exception e) {
                exception = e;
                roomList = Collections.emptyList();
            }
            return roomList;
        }

        @Override
        protected void onPostExecute(List<Room> rooms) {
            super.onPostExecute(rooms);
            // Both refresh layouts are reset because either one may have started this load.
            swipeRefresh.setRefreshing(false);
            emptyView.setRefreshing(false);
            roomListAdapter.update(rooms);
            activityIndicator.setVisibility(View.INVISIBLE);

            // The footer is added once, only after a successful non-empty load; the count check
            // stops a second footer on later refreshes.
            if (exception != null)
                emptyContent.setText(R.string.frankly_sdk_message_empty_state_error);
            else if (!rooms.isEmpty() && listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);

            // The empty text is made visible here; the list decides whether the empty view is
            // actually shown based on adapter contents.
            emptyContent.setVisibility(View.VISIBLE);
        }
    }

    private class RoomClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A null item is skipped, so a tap on a position without a room opens nothing.
            Room room = (Room) parent.getItemAtPosition(position);
            if (room != null)
                showRoomView(room);
        }
    }

    /**
     * Shared by the list and empty-view refresh layouts; it runs through asyncTaskExecutor, so a
     * refresh started by pulling is cancelled in onPause.
     */
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    asyncTaskExecutor.execute(new GetRoomListAsyncTask(false));
                }
            };

    private class RoomCountUpdateListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other broadcast actions are ignored. A missing room id extra reads as 0.
            if (LocalBroadcastHelper.ACTION_UPDATE_ROOM_COUNT.equals(intent.getAction())) {
                long roomId = intent.getLongExtra(LocalBroadcastHelper.KEY_ROOM_ID, 0);
                RoomCounts roomCounts = (RoomCounts)
                        intent.getSerializableExtra(LocalBroadcastHelper.KEY_ROOM_COUNT);

                roomListAdapter.update(roomId, roomCounts);
            }
        }
    }

    /**
     * Same subscribe request as its base class, plus a failure toast.
     */
    private class InternalSubscribeRoomAsyncTask extends SubscribeRoomAsyncTask {

        public InternalSubscribeRoomAsyncTask(Room room, boolean subscribe) {
            super(RoomListActivity.this, room, subscribe);
        }

        @Override
        protected void onException(Exception e) {
            Toast.makeText(getContext(), R.string.frankly_sdk_error_subscribe_room_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the profile menu item while the user loads, so repeated taps cannot start
     * overlapping requests, and re-enables it in onFinish.
     */
    private class InternalGetUserAsyncTask extends GetUserAsyncTask {

        private final MenuItem menuItem;

        private InternalGetUserAsyncTask(Context context, long userId, MenuItem menuItem) {
            super(context, userId);
            this.menuItem = menuItem;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            menuItem.setEnabled(false);
        }

        @Override
        protected void onResult(User user) {
            super.onResult(user);
            // Reads the activity's user id, which user-info loading has set by the time a
            // non-anonymous profile request can run.
            long currentUserId = RoomListActivity.this.userId;
            EditProfileDialogFragment dialogFragment =
                    EditProfileDialogFragment.newInstance(currentUserId, user);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The fragment is shown under the "dialog" tag in the support fragment manager.
            dialogFragment.show(fragmentManager, "dialog");
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            menuItem.setEnabled(true);
        }
    }
}
