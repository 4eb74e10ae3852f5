/*
 * Shows one chat message, passed in through the launching intent, as the only row of a list, and
 * titles the screen with the message's sent time and, once known, the sender's display name.
 * getSingleMessageIntent packs the current user id and the message as extras; onCreate unpacks
 * them, adds the message to a MessageListAdapter subclass and sets a time-only title. When that
 * subclass's onRetrieveUser hook gets the message's sender, the sender is stored and the title is
 * rebuilt with the name. Avatar clicks load that user in a parallel task and open a profile
 * dialog; image content clicks start an image viewer.
 */
package com.sydania.franklysdk.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.model.message.ImageMessage;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.os.GetUserAsyncTask;

import java.text.DateFormat;

public class SingleMessageActivity extends AppCompatActivity {

    /**
     * Prefixing extra keys with the SDK package name keeps them apart from keys other code puts in
     * the same intent.
     */
    private static final String PREFIX = FranklySdk.PACKAGE_NAME;

    private static final String EXTRA_ROOM_MESSAGE = PREFIX + ".room_message";
    private static final String EXTRA_CURRENT_USER_ID = PREFIX + ".current_user_id";

    /**
     * Short time style of the default locale, so the title carries only the clock time of the
     * message, not its date.
     */
    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private ListView messageListView;
    private MessageListAdapter messageListAdapter;

    /**
     * Only forwarded to the profile dialog; 0 when the intent lacked the extra.
     */
    private long currentUserId;
    private Message message;

    /**
     * Stays null until onRetrieveUser sees the sender, so the title starts without a name.
     */
    private User sender;


    /**
     * Builds "Name - 10:30 AM" once the sender is known, otherwise just "10:30 AM"; needs message
     * set, so it only runs after onCreate has read the intent.
     */
    private void refreshTitle() {
        final StringBuilder stringBuilder = new StringBuilder();

        if (sender != null) {
            stringBuilder.append(sender.getDisplayName());
            stringBuilder.append(" - ");
        }

        stringBuilder.append(timeFormat.format(message.getSentOn()));
        setTitle(stringBuilder);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frankly_sdk_single_message);

        messageListView = (ListView) findViewById(R.id.frankly_sdk_message_list);

        messageListAdapter = new SingleMessageListAdapter(this);

        messageListView.setAdapter(messageListAdapter);

        final Intent intent = getIntent();
        message = intent.getParcelableExtra(EXTRA_ROOM_MESSAGE);
        currentUserId = intent.getLongExtra(EXTRA_CURRENT_USER_ID, 0);

        // The adapter holds this single message and nothing else.
        messageListAdapter.add(message);

        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;
        // The Up arrow acts like Back, closing this screen instead of navigating to a declared
        // parent.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private class SingleMessageListAdapter extends MessageListAdapter {

        SingleMessageListAdapter(Context context) {
            super(context);
        }

        @Override
        protected void onRetrieveUser(User user) {
            // Users other than the message's sender are ignored, so retrieving any other user
            // leaves the title unchanged.
            if (SingleMessageActivity.this.message.getSenderId().equals(user.getId())) {
                SingleMessageActivity.this.sender = user;
                SingleMessageActivity.this.refreshTitle();
            }
        }


        @Override
        protected void onClickAvatar(long senderId) {

            final GetUserAsyncTask getUserAsyncTask = new GetUserAsyncTask(SingleMessageActivity.this, senderId) {
                @Override
                protected void onResult(User user) {
                    // Each avatar click opens its own dialog once the user is loaded, unless the
                    // screen has been left or recreated meanwhile. After its state was saved, the
                    // dialog is still shown but not kept.
                    super.onResult(user);
                    if (SingleMessageActivity.this.isFinishing() || SingleMessageActivity.this.getSupportFragmentManager().isDestroyed()) {
                        return;
                    }
                    final EditProfileDialogFragment editProfileDialogFragment = EditProfileDialogFragment.newInstance(SingleMessageActivity.this.currentUserId, user);
                    SingleMessageActivity.this.getSupportFragmentManager().beginTransaction()
                            .add(editProfileDialogFragment, "profileDialog").commitAllowingStateLoss();
                }

            };
            // Runs on the parallel thread pool, so loading the profile is not queued behind other
            // serial tasks.
            AsyncTaskCompat.executeParallel(getUserAsyncTask);
        }

        @Override
        protected void onClickImageMessageContent(ImageMessage message) {
            SingleMessageActivity.this.startActivity(ImageViewActivity.getImageViewIntent(SingleMessageActivity.this, message));
        }
    }

    /**
     * Uses the SDK's application context, so callers need no activity; the message travels as a
     * Parcelable, matching getParcelableExtra in onCreate.
     */
    public static Intent getSingleMessageIntent(long currentUserId, Message message) {
        return new Intent(FranklySdk.getApplicationContext(), SingleMessageActivity.class)
                .putExtra(EXTRA_CURRENT_USER_ID, currentUserId)
                .putExtra(EXTRA_ROOM_MESSAGE, message);
    }
}
