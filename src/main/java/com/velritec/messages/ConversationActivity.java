/*
 * Shows one conversation with another user as a list of rows, one per run of consecutive messages
 * from the same sender, and lets the user post new messages. A ConversationManager does the
 * fetching and polling; it survives rotation by being handed to the next instance, and otherwise
 * is rebuilt from the groups saved in the instance state. The manager notifies this activity
 * through ManagerHandler. Each notification makes updateData pull a fresh group list and redraw
 * the adapter. A progress dialog stays up until the first load has finished.
 */
package com.velritec.messages;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.velritec.MuzyActivity;
import com.velritec.MuzyAsyncHttpClient;
import com.velritec.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends MuzyActivity {
	// Constants
	private static final int DIALOG_FETCHING = 1;

	// Member variables
	private ViewGroup.LayoutParams avatarLayoutParams;
	private int recipientUserId;

	// Various views
	private ArrayList<ConversationGroup> conversationGroups;
	private ListView listView;
	private EditText composeEditText;
	private Button submitButton;
	private SmartImageView composeAvatar;
	private int composeEditTextColor;

	// Support for rotation / retain
	private ConversationManager manager;
	private ManagerHandler managerHandler;
	private int oldListViewHeight = 0;
	private boolean hasRetained = false;

	// Lifecycle
	private boolean isPaused = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Converts 40dp to pixels for the avatar size; for example, density 2.0 gives 80 px.
		int size = (int)(40.0f * metrics.density);
		avatarLayoutParams = new ViewGroup.LayoutParams(size, size);

		recipientUserId = getIntent().getIntExtra("user_id", 0);
		getSupportActionBar().setTitle(getIntent().getStringExtra("username"));

		composeEditText = (EditText)findViewById(R.id.composeEditText);
		composeEditTextColor = composeEditText.getTextColors().getDefaultColor();
		submitButton = (Button)findViewById(R.id.submitButton);

		composeAvatar = (SmartImageView)findViewById(R.id.composeAvatar);

		listView = (ListView)findViewById(R.id.conversationListView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view,
											 int scrollState) {
				// Hides the keyboard as soon as the user starts dragging the list.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});
		// With this mode, each notifyDataSetChanged scrolls the list to its last row, which holds
		// the newest messages.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Re-render the rows whenever the list's measured height changes.
				int height = listView.getMeasuredHeight();
				// Because of transcript mode, this also returns the list to the bottom after any
				// resize.
				if (height != oldListViewHeight) {
					((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
					oldListViewHeight = height;
				}
			}
		});

		listView.setAdapter(new BaseAdapter() {
			public int getCount() {
				// conversationGroups stays null until the manager has finished its first load, so
				// the list starts empty.
				return (conversationGroups == null ? 0 : conversationGroups.size());
			}
			public Object getItem(int position) {
				return conversationGroups.get(position);
			}
			// Rows only display content and cannot be selected.
			public boolean isEnabled(int position) {
				return false;
			}
			public long getItemId(int position) {
				return position;
			}
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.conversation_group, null);
				}

				// Image
				RelativeLayout wrapper = (RelativeLayout)view.findViewById(R.id.wrapper);
				// A recycled row has its old avatar view found by tag and removed, and a new one
				// is added. Each bind therefore starts from the placeholder image.
				SmartImageView smartImageView = (SmartImageView)view.findViewWithTag("smartImageView");
				if (smartImageView != null) {
					wrapper.removeView(smartImageView);
				}

				smartImageView = new SmartImageView(ConversationActivity.this);
				smartImageView.setImageResource(R.drawable.no_image_placeholder);
				smartImageView.setTag("smartImageView");
				smartImageView.setLayoutParams(avatarLayoutParams);
				wrapper.addView(smartImageView);

				// Info
				ConversationGroup group = (ConversationGroup)getItem(position);
				((TextView)view.findViewById(R.id.username)).setText(group.getUsername());
				smartImageView.setImageUrl(group.getPhotoUrl());

				// Messages
				LinearLayout messagesLayout = (LinearLayout)view.findViewById(R.id.entries);
				// Recycled rows still hold the previous group's message views, so they are cleared
				// first.
				messagesLayout.removeAllViews();
				for (String body : group.getMessageBodies()) {
					TextView tv = new TextView(ConversationActivity.this);
					// Web URLs in message bodies become tappable links.
					tv.setAutoLinkMask(Linkify.WEB_URLS);
					tv.setText(body);
					tv.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
					messagesLayout.addView(tv);
				}

				return view;
			}
		});

		// A non-null value means the manager was retained across a configuration change and is
		// still running.
		manager = (ConversationManager)getLastCustomNonConfigurationInstance();
		managerHandler = new ManagerHandler(this);
		if (manager == null) {
			ArrayList<ConversationGroup> currentGroups = null;
			if (savedInstanceState != null) {
				currentGroups = savedInstanceState.getParcelableArrayList("conversationGroups");
			}

			// The ConversationManager constructor throws if another manager is still registered,
			// so any leftover one is stopped first.
			ConversationManager.dieCurrentManager();
			// Saved groups, when present, let the manager skip the initial-load state and seed its
			// known message ids.
			manager = new ConversationManager(this,
												recipientUserId,
												"https://velritec.com/mobile_app/conversation/" + String.valueOf(recipientUserId),
												managerHandler,
												currentGroups);
		} else {
			manager.setListeningActivityHandler(managerHandler);
		}

	}

	@Override
	protected void onPause() {
		isPaused = true;
		// While paused, the manager has no handler to notify, and ManagerHandler ignores messages
		// that were already queued.
		manager.clearListeningActivityHandler();
		super.onPause();
	}

	@Override
	protected void onResume() {
		isPaused = false;
		// The handler must be attached before the avatar and update requests, because their
		// results are only delivered to a listening handler.
		manager.setListeningActivityHandler(managerHandler);
		manager.sendAvatarUrl();
		manager.startUpdating();
		// If nothing is loaded yet, this shows the progress dialog until NEW_MESSAGES_AVAILABLE or
		// REQUEST_ERROR arrives.
		updateData();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Removing the managed dialog keeps it from being restored with the state. onResume shows
		// it again if data is still missing.
		removeDialog(DIALOG_FETCHING);
		outState.putParcelableArrayList("conversationGroups", conversationGroups);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		// onStop runs before onRetainCustomNonConfigurationInstance, so the flag is true at
		// onDestroy only when the manager has been handed on.
		hasRetained = false;
		super.onStop();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		hasRetained = true;
		// The next START_UPDATING then only starts a load if no timer is scheduled and no request
		// is pending.
		manager.setProbablyRotating();
		return manager;
	}

	@Override
	protected void onDestroy() {
		if (!hasRetained) {
			// A manager that was not retained must be stopped, or its timer and pending request
			// keep running.
			manager.die();
		}
		super.onDestroy();
	}

	private void enableComposeView() {
		composeEditText.setTextColor(composeEditTextColor);
		submitButton.setEnabled(true);
	}

	private void disableComposeView() {
		submitButton.setEnabled(false);
		composeEditText.setTextColor(Color.LTGRAY);
	}

	public void submitMessage(View view) {
		// Empty or whitespace-only input sends nothing, but the text actually sent is the
		// untrimmed original.
		if (composeEditText.getText().toString().trim().length() < 1) {
			return;
		}

		// The button stays disabled while the request is in flight, so a second tap cannot post
		// the same text twice.
		disableComposeView();

		MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(this);
		RequestParams params = new RequestParams();
		params.put("body", composeEditText.getText().toString());
		params.put("id", String.valueOf(recipientUserId));
		client.post("https://velritec.com/mobile_app/conversation_create_message",
				params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(final JSONObject responseObj) {
						runOnUiThread(new Runnable() {
							public void run() {
								// The server reports failure with a false or missing "success"
								// flag. The typed text is kept so the user can retry.
								if (!responseObj.optBoolean("success", false)) {
									errorMessage(R.string.oops_send_message_failed, 0);
									enableComposeView();
								} else {
									try {
										Message message = new Message(responseObj.getJSONObject("message"));
										// The returned message is registered by id, so a later
										// poll that returns it again does not add a duplicate.
										manager.sentMessage(message);
										updateData();
										// The input is cleared only after the message has been
										// parsed and added.
										composeEditText.setText("");
									} catch (JSONException e) {
										errorMessage(R.string.oops_send_message_failed, 0);
									}
									enableComposeView();
								}
							}
						});
					}
					@Override
					public void onFailure(Throwable error, String content) {
						// A dialog id of 0 means there is no dialog to close.
						errorMessage(R.string.oops_send_message_failed, 0);
						enableComposeView();
					}
				});
	}

	private void updateData() {
		conversationGroups = manager.getConversationGroups();
		// A null result means the manager has not finished its initial load.
		if (conversationGroups == null) {
			showDialog(DIALOG_FETCHING);
		} else {
			// An empty list needs no redraw, but the progress dialog is still dismissed.
			if (conversationGroups.size() > 0) {
				((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			}

			removeDialog(DIALOG_FETCHING);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
			case DIALOG_FETCHING:
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.progress_conversation));
				dialog.setIndeterminate(true);
				break;
		}
		// Any id other than DIALOG_FETCHING yields null.
		return dialog;
	}

	private void errorMessage(final int resource, final int dialogToClose) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Only positive dialog ids are removed.
				if (dialogToClose > 0) {
					removeDialog(dialogToClose);
				}

				Toast toast = Toast.makeText(ConversationActivity.this, resource, Toast.LENGTH_LONG);
				// Centred near the bottom, raised 80 px so it sits above the compose area.
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 80);
				toast.show();
			}
		});
	}


	/**
	 * Holds the activity weakly, so messages queued by the manager do not keep a destroyed
	 * activity alive. Messages are dropped if the activity has been collected or is paused.
	 */
	private static class ManagerHandler extends Handler {
		private final WeakReference<ConversationActivity> refActivity;
		public ManagerHandler(ConversationActivity activity) {
			refActivity = new WeakReference<ConversationActivity>(activity);
		}
		public void handleMessage(android.os.Message msg) {
			final ConversationActivity activity = refActivity.get();
			if (activity != null && !activity.isPaused) {
				switch (msg.what) {
					case ConversationManager.REQUEST_ERROR:
						// A load error also closes the fetching dialog, so the user is not left
						// waiting on it.
						activity.errorMessage(R.string.oops_conversation_load_problem, DIALOG_FETCHING);
						break;
					case ConversationManager.AVATAR_AVAILABLE:
						// For AVATAR_AVAILABLE, msg.obj carries the photo URL string.
						activity.composeAvatar.setImageUrl((String)msg.obj);
						break;
					case ConversationManager.NEW_MESSAGES_AVAILABLE:
						activity.updateData();
						break;
				}
			}
		}
	}
}
