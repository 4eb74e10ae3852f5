/*
 * Shows one chat room's messages in an anchor list view, loading them through async tasks and
 * keeping them current through manager change callbacks. newInstance stores the arguments,
 * onAttach fetches the managers, and onCreate reads the arguments and builds the adapter.
 * onViewCreated wires the list, the "load more" header and the room change listener, and onResume
 * must follow it. onResume registers the listeners and refreshes; onPause cancels the tasks and
 * unregisters them. Each refresh result goes into the shared adapter and decides whether the
 * header stays, and long-press and avatar taps open dialogs.
 */
package com.sydania.franklysdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;
import com.sydania.franklysdk.authenticate.Authenticator;
import com.sydania.franklysdk.model.BanInfo;
import com.sydania.franklysdk.model.User;
import com.sydania.franklysdk.model.message.Message;
import com.sydania.franklysdk.os.AsyncTaskExecutor;
import com.sydania.franklysdk.os.FlagMessageAsyncTask;
import com.sydania.franklysdk.os.GetMessageAsyncTask;
import com.sydania.franklysdk.os.GetUserAsyncTask;
import com.sydania.franklysdk.service.Manager;
import com.sydania.franklysdk.service.MessageManager;
import com.sydania.franklysdk.service.UserManager;
import com.sydania.franklysdk.widget.AnchorAdapterView;
import com.sydania.franklysdk.widget.RobotoTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class MessageListFragment extends Fragment {
	/**
	 * Argument keys are prefixed with the SDK package name so they cannot clash with other Bundle
	 * keys.
	 */
	private static final String PREFIX = FranklySdk.PACKAGE_NAME;
	private static final String ARG_USER_ID = PREFIX + ".userId";
	private static final String ARG_BAN_INFO = PREFIX + ".banInfo";
	private static final String ARG_ROOM_ID = PREFIX + ".roomId";

	@Deprecated
	private Button loadMoreButton;

	private RobotoTextView emptyContent;
	private AnchorAdapterView messageAnchorAdapterView;
	private MessageListAdapter messageListAdapter;
	private MessageManager messageManager;
	/**
	 * Stays null until onViewCreated builds it with the adapter, manager and roomId, so onResume
	 * relies on the view having been created first.
	 */
	private MessageOnChangeListener messageOnChangeListener = null;
	private UserManager userManager;
	/**
	 * One executor runs the refresh, load-more, flag and user-lookup tasks, so the single
	 * cancelAll in onPause reaches all of them.
	 */
	private final AsyncTaskExecutor asyncTaskExecutor = new AsyncTaskExecutor();

	/**
	 * Boxed so they can be null when no arguments were given; onCreate fills them, and later code
	 * unboxes roomId and userId.
	 */
	private Long roomId = null;
	private BanInfo banInfo = null;
	private Long userId = null;

	public MessageListFragment() {
	}

	/**
	 * The values go into the fragment's arguments Bundle instead of fields, so they survive when
	 * the system re-creates the fragment.
	 */
	public static MessageListFragment newInstance(final long userId, final BanInfo banInfo, final long roomId) {
		final MessageListFragment fragment = new MessageListFragment();

		final Bundle args = new Bundle();
		args.putLong(ARG_USER_ID, userId);
		args.putParcelable(ARG_BAN_INFO, banInfo);
		args.putLong(ARG_ROOM_ID, roomId);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * When the load more button is clicked, after refreshing the messages (if the first message of the room is not on the screen) it is possible to load more messages,
	 * if we know that the first message of the room is already on the screen we could avoid load more button.
	 * 
	 * @param messages
	 * @return boolean
	 */
	public boolean containsFirstMessage(final List<Message> messages) {
		// The loop stops at the first match, and an empty list returns false. Example: room ids 5,
		// 3, 1 give false, false, then true.
		boolean containsFirstMessage = false;
		for (Message message : messages) {
			containsFirstMessage = isFirstMessage(message);
			if (containsFirstMessage) {
				break;
			}
		}
		return containsFirstMessage;
	}

	private boolean isFirstMessage(final Message message) {
		// A room message id of 1 is treated as the room's first message.
		return message.getRoomMessageId() == 1L;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// Managers are taken here, before onCreate and onViewCreated pass them on to the
		// listeners.
		this.userManager = UserManager.getInstance(activity);
		this.messageManager = MessageManager.getInstance(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			roomId = args.getLong(ARG_ROOM_ID);
			banInfo = args.getParcelable(ARG_BAN_INFO);
			userId = args.getLong(ARG_USER_ID);
		}

		// The adapter is built once per fragment, not per view, and onResume and onPause use its
		// user listener.
		this.messageListAdapter = new InternalMessageListAdapter(getActivity());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frankly_sdk_message_list, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels both this fragment's tasks and the adapter's tasks with false, then unregisters
		// the same listener objects that onResume registered.
		asyncTaskExecutor.cancelAll(false);
		messageListAdapter.cancelAsyncTasks(false);

		messageManager.unregisterForChanges(messageOnChangeListener);
		userManager.unregisterForUserChanges(messageListAdapter.getOnUserChangeListener());
	}

	@Override
	public void onResume() {
		super.onResume();

		messageManager.registerForChanges(messageOnChangeListener);
		final Manager.OnChangeListener<User> onUserChangeListener = messageListAdapter.getOnUserChangeListener();
		userManager.registerForUserChanges(onUserChangeListener);

		// Each resume reloads the room from scratch with no offset message.
		refreshMessages();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The button is made in code and used as a list header. It is added before setAdapter
		// because older ListView versions reject headers added after an adapter is set.
		loadMoreButton = new Button(view.getContext());
		messageAnchorAdapterView = (AnchorAdapterView) view.findViewById(R.id.frankly_sdk_message_list);
		// Changes are filtered by this roomId before they reach the adapter.
		this.messageOnChangeListener = new MessageOnChangeListener(messageListAdapter, messageManager, roomId);
		
		loadMoreButton.setText("LOAD MORE");
		final LoadMoreOnClickListener loadMoreOnClickListener = new LoadMoreOnClickListener(loadMoreButton, messageManager, messageOnChangeListener, messageListAdapter, this, roomId);
		loadMoreButton.setOnClickListener(loadMoreOnClickListener);

		emptyContent = (RobotoTextView) view.findViewById(R.id.empty_content);
		final FrameLayout emptyView = (FrameLayout) view.findViewById(android.R.id.empty);
		// Starts with the plain empty state: no error and no filter.
		setEmptyState(false, false);

		ListView innerListView = messageAnchorAdapterView.getInnerListView();
		innerListView.setDivider(null);
		innerListView.addHeaderView(loadMoreButton);
		innerListView.setEmptyView(emptyView);
		// Hidden until a refresh result shows that older messages may exist.
		loadMoreButton.setVisibility(View.GONE);

		messageAnchorAdapterView.setAdapter(messageListAdapter);
	}

	private void refreshMessages() {
		final Activity activity = getActivity();
		// This constructor passes a null offset message; LoadMoreOnClickListener uses the other
		// constructor with an offset.
		final RefreshMessagesAsyncTask refreshMessagesAsyncTask = new RefreshMessagesAsyncTask(activity, messageListAdapter, this, roomId, loadMoreButton);
		asyncTaskExecutor.execute(refreshMessagesAsyncTask);
	}

	public void removeLoadMoreButtonHeader() {
		final ListView innerListView = messageAnchorAdapterView.getInnerListView();
		// The header is removed outright, so later visibility changes from setFiltered no longer
		// show it in the list.
		innerListView.removeHeaderView(loadMoreButton);
	}

	public void scrollToLast() {
		final ListView messageListView = messageAnchorAdapterView.getInnerListView();
		// Selecting the adapter count lands on the last message, because the header takes position
		// 0. Normal transcript mode then keeps the list at the bottom when new rows arrive while
		// the end is visible.
		messageListView.setSelection(messageListAdapter.getCount());
		messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
	}

	public void setFiltered(final boolean filtered) {
		messageListAdapter.setFiltered(filtered);

		// Filtering hides the header button; turning the filter off makes it visible again.
		if (filtered) {
			loadMoreButton.setVisibility(View.GONE);
		} else {
			loadMoreButton.setVisibility(View.VISIBLE);
		}
		
		setEmptyState(false, filtered);
	}

	private void showFlagMessageDialog(final Message message) {
		final AlertDialog dialog = new FlagMessageDialog(getActivity(), message);
		dialog.show();
	}

	private void initEmptyState(Drawable drawable, String text) {
		// The icon's alpha comes from an integer resource, so the empty-state look can be tuned
		// without code changes.
		drawable.setAlpha(getResources().getInteger(R.integer.frankly_sdk_icon_empty_state_alpha_color));
		emptyContent.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		emptyContent.setText(text);
	}

	/**
	 * Picks the error icon and text on error; otherwise the anchored icon with sticky text when
	 * filtered, and the edit icon with the empty text when not.
	 */
	private void setEmptyState(boolean error, boolean isFilterChecked) {
		Drawable drawable = null;
		String text = null;

		if (!error) {
			if (isFilterChecked) {
				drawable = getResources().getDrawable(R.drawable.frankly_sdk_icon_emptyroom_anchored);
				text = getString(R.string.frankly_sdk_message_list_empty_sticky_messages);
			} else {
				drawable = getResources().getDrawable(R.drawable.frankly_sdk_icon_edit);
				text = getString(R.string.frankly_sdk_message_list_empty);
			}
		} else {
			drawable = getResources().getDrawable(R.drawable.frankly_sdk_icon_error);
			text = getString(R.string.frankly_sdk_message_empty_state_error);
		}

		initEmptyState(drawable, text);
	}

	private class FlagMessageDialog extends AlertDialog {
		private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		private final Message message;
		private TextView timestampView;
		private View flagMessageButton;
		/**
		 * Flags the message through an async task. The dialog closes when the task finishes, and a
		 * toast reports failure.
		 */
		private View.OnClickListener onClickFlagMessageListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FlagMessageAsyncTask flagMessageAsyncTask = new FlagMessageAsyncTask(v.getContext(), message) {
					@Override
					protected void onFinish() {
						super.onFinish();
						FlagMessageDialog.this.dismiss();
					}

					@Override
					protected void onException(final Exception exception) {
						Toast.makeText(getContext(), R.string.frankly_sdk_error_flag_message_failed, Toast.LENGTH_SHORT).show();
					}
				};
				asyncTaskExecutor.execute(flagMessageAsyncTask);
			}
		};

		FlagMessageDialog(final Context context, final Message message) {
			super(context);
			this.message = message;
		}

		@Override
		protected void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.frankly_sdk_flag_message_dialog);
			this.timestampView = (TextView) findViewById(R.id.frankly_sdk_timestamp);
			this.flagMessageButton = findViewById(R.id.frankly_sdk_flag_message);
			
			final StringBuilder builder = new StringBuilder();
			// Formats the sent time as the medium date and the short time of the same instant,
			// joined by " - ".
			builder.append(dateFormat.format(message.getSentOn())).append(" - ").append(timeFormat.format(message.getSentOn()));
			
			this.timestampView.setText(builder.toString());
			
			// Flagging is not offered for the user's own messages, for the anonymous user, or for
			// a banned user; a missing banInfo counts as not banned.
			final boolean sentMessage = message.getSenderId().equals(userId);
			final boolean userIsAnonymous = userId == Authenticator.ANONYMOUS_APP_USER_ID;
			final boolean userIsBanned = banInfo != null ? banInfo.isBanned() : false;
			
			if(sentMessage || userIsAnonymous || userIsBanned) {
				this.flagMessageButton.setVisibility(View.GONE);
			} else {
				this.flagMessageButton.setOnClickListener(onClickFlagMessageListener);
			}
		}
	}

	private class InternalMessageListAdapter extends MessageListAdapter {
		public InternalMessageListAdapter(final Context context) {
			super(context);
		}

		@Override
		protected void onClickAvatar(final long userId) {
			// Fetches the tapped user first, then opens the profile dialog with both the current
			// user's id and the fetched user.
			final GetUserAsyncTask getUserAsyncTask = new GetUserAsyncTask(getActivity(), userId) {
				@Override
				protected void onResult(final User user) {
					super.onResult(user);
					long currentUserId = MessageListFragment.this.userId;
					EditProfileDialogFragment.newInstance(currentUserId, user).show(getFragmentManager(), "profileDialog");
				}
			};
			asyncTaskExecutor.execute(getUserAsyncTask);
		}

		@Override
		protected void onLongClickMessage(final Message message) {
			showFlagMessageDialog(message);
		}

		@Override
		protected void onClickAnchoredStickyMessage(final Message message) {
			// Tapping an anchored sticky message opens it alone in its own activity, with the
			// current user's id.
			final Intent intent = SingleMessageActivity.getSingleMessageIntent(userId, message);

			startActivity(intent);
		}
	}

	/**
	 * The fragment calls to this activity to notify that is starting to refresh the messages
	 * 
	 */
	private class RefreshMessagesAsyncTask extends GetMessageAsyncTask {
		private final Activity activity;
		private final Button loadMoreButton;
		private final MessageListAdapter messageListAdapter;
		private final MessageListFragment messageListFragment;

		public RefreshMessagesAsyncTask(final Activity activity, final MessageListAdapter messageListAdapter, final MessageListFragment messageListFragment, final long roomId, final Button loadMoreButton) {
			this(activity, messageListAdapter, messageListFragment, roomId, loadMoreButton, null);
		}

		/**
		 * offsetMessage goes on to GetMessageAsyncTask; the load-more path sets it to the
		 * adapter's offset message.
		 */
		public RefreshMessagesAsyncTask(final Activity activity, final MessageListAdapter messageListAdapter, final MessageListFragment messageListFragment, final long roomId, final Button loadMoreButton, final Message offsetMessage) {
			super(activity, roomId, offsetMessage);

			this.activity = activity;
			this.loadMoreButton = loadMoreButton;
			this.messageListAdapter = messageListAdapter;
			this.messageListFragment = messageListFragment;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The host activity hears about progress only if it implements
			// OnProgressChangedListener. Start and stop are paired here and in onFinish, with this
			// fragment as the argument.
			if (activity instanceof OnProgressChangedListener) {
				((OnProgressChangedListener) activity).onProgressStart(messageListFragment);
			}
		}

		@Override
		protected void onFinish() {
			if (activity instanceof OnProgressChangedListener) {
				((OnProgressChangedListener) activity).onProgressStop(messageListFragment);
			}
		}

		@Override
		protected void onResult(final List<Message> messages) {
			// Checked before addAll so that only the first fill of an empty list scrolls to the
			// bottom.
			final boolean wasEmpty = messageListAdapter.isEmpty();

			messageListAdapter.addAll(messages);

			if (wasEmpty) {
				messageListFragment.scrollToLast();
			}

			// With no messages, or with room message 1 among them, there is nothing older to load
			// and the header is removed. Example: ids 1 to 20 remove it, while ids 21 to 40 show
			// the button.
			final int numberOfMessages = messages.size();
			if (numberOfMessages > 0) {
				boolean containsFirstMessage = messageListFragment.containsFirstMessage(messages);
				
				if(containsFirstMessage) {
					messageListFragment.removeLoadMoreButtonHeader();	
				} else {
					loadMoreButton.setVisibility(View.VISIBLE);
				}
			} else {
				messageListFragment.removeLoadMoreButtonHeader();
			}
		}

		@Override
		protected void onException(final Exception exception) {
			// A failed load replaces the empty view with the error state.
			setEmptyState(true, false);
		}
	}

	private final class LoadMoreOnClickListener implements View.OnClickListener {
		private final Button loadMoreButton;
		private final MessageManager messageManager;
		private final MessageOnChangeListener messageOnChangeListener;
		private final MessageListAdapter messageListAdapter;
		private final MessageListFragment messageListFragment;
		private final long roomId;

		private LoadMoreOnClickListener(final Button loadMoreButton, final MessageManager messageManager, final MessageOnChangeListener messageOnChangeListener, final MessageListAdapter messageListAdapter, final MessageListFragment messageListFragment, final long roomId) {
			this.loadMoreButton = loadMoreButton;
			this.messageManager = messageManager;
			this.messageOnChangeListener = messageOnChangeListener;
			this.messageListAdapter = messageListAdapter;
			this.messageListFragment = messageListFragment;
			this.roomId = roomId;
		}

		@Override
		public void onClick(final View view) {
			// The offset comes from the adapter's current content, so each click continues from
			// what is already shown.
			final Message offsetMessage = messageListAdapter.getOffsetMessage();
			final Activity activity = MessageListFragment.this.getActivity();
			final RefreshMessagesAsyncTask refreshMessagesAsyncTask = new RefreshMessagesAsyncTask(activity, messageListAdapter, messageListFragment, roomId, loadMoreButton, offsetMessage);
			MessageListFragment.this.asyncTaskExecutor.execute(refreshMessagesAsyncTask);
		}
	}

	/**
	 * Static and handed its adapter and roomId, so it keeps no reference to the fragment.
	 */
	private static class MessageOnChangeListener implements Manager.OnChangeListener<Message> {
		private final MessageListAdapter messageListAdapter;
		private final MessageManager messageManager;
		private final long roomId;
		
		private MessageOnChangeListener(final MessageListAdapter messageListAdapter, final MessageManager messageManager, final long roomId) {
			this.messageListAdapter = messageListAdapter;
			this.messageManager = messageManager;
			this.roomId = roomId;
		}

		@Override
		public void onChange(List<Message> changedMessages) {
			// Keeps only changes for this room and adds them in one batch. Example: with roomId 7,
			// changes in rooms 7, 9 and 7 add two messages.
			final List<Message> matchingRoomChangedMessages = new ArrayList<Message>();
			
			for (Message changedMessage : changedMessages) {
				long changedMessageRoomId = changedMessage.getRoomId();
				if(changedMessageRoomId == roomId) {
					matchingRoomChangedMessages.add(changedMessage);
				}
			}
			
			messageListAdapter.addAll(matchingRoomChangedMessages);
		}

		@Override
		public void onChange(Message changedMessage) {
			final long changedMessageRoomId = changedMessage.getRoomId();
			
			if(changedMessageRoomId == roomId) {
				messageListAdapter.add(changedMessage);
			}
		}

		@Override
		public void onDelete(long id) {
			// Deletes are passed on by id with no room check.
			messageListAdapter.remove(id);
		}
	}
}
