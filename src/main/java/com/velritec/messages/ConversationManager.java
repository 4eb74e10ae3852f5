package com.velritec.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velritec.MuzyAsyncHttpClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Note: Only one instance of this class may be alive at a time.  Creating a second one without
// calling die() on the first throws an exception; use dieCurrentManager() to stop the current one.
public class ConversationManager {
	// Message() constants, for listeningActivityHandler communication
	public static final int NEW_MESSAGES_AVAILABLE = 1;
	public static final int AVATAR_AVAILABLE = 2;
	public static final int REQUEST_ERROR = 3;

	private static final int LOAD_AVATAR = 4;
	private static final int LOAD_MESSAGES = 5;
	private static final int START_UPDATING = 6;

	// Held weakly so the static reference alone does not keep a manager alive.
	private static WeakReference<ConversationManager> currentManager = new WeakReference<ConversationManager>(null);
	private static synchronized void setCurrentManager(ConversationManager current) {
		if (currentManager.get() != null) {
			throw new RuntimeException("A second ConversationManager has been started without killing the previous one!  Zombie version is for: " + currentManager.get().url);
		}
		currentManager = new WeakReference<ConversationManager>(current);
	}
	private static synchronized void clearCurrentManager() {
		currentManager.clear();
	}
	public static void dieCurrentManager() {
		ConversationManager manager = currentManager.get();
		if (manager != null) {
			manager.die();
		}
	}

	// Responds to a message push notification.  Checks if we're in the associated Converation.  If
	// so, instruct the current conversation to load new messages immediately (if it isn't doing so
	// already).
	public static boolean handleMessageNotification(Intent notificationIntent) {
		String tmpUserId = notificationIntent.getStringExtra("user_id");
		Integer userId = null;
		if (tmpUserId != null) {
			try {
				userId = Integer.valueOf(tmpUserId);
			} catch (NumberFormatException e) {
				// Ignore
			}
		}

		if (userId != null) {
			ConversationManager current = currentManager.get();
			if (current != null) {
				return current.updateNow(userId);
			}
		}

		return false;
	}

	// An instance of ConversationManager will be assigned by ConversationActivity to a given user
	// and should not be reused for a different user (although this is not explicitly checked).
	private final int recipientId;

	// The Handler we will notify with updates.
	private Handler listeningActivityHandler;

	// A private Handler will be used to make sure we return to our own thread before doing (non-trivial)
	// work.
	private final MyHandler handler;

	private final MuzyAsyncHttpClient client;
	private final String url;
	private CancelableAsyncHttpResponseHandler currentResponseHandler;

	// Persistent variables related to the current state of the message history
	private ArrayList<Message> allMessages = new ArrayList<Message>();	// Most recent message is at END of list
	private String since = null;
	private boolean hasLoadedInitialData = false;

	// Periodic check for new messages
	private static final int updateInterval = 30;	// In seconds
	private Timer updateTimer = null;

	// State for avoiding duplicate messages.
	private final Set<Integer> knownMessageIds = new HashSet<Integer>();

	private String avatarUrl = null;

	private boolean probablyRotating = false;

	// Construction and destruction
	public ConversationManager(Context context,
						int recipientId,
						String url,
						Handler listeningActivityHandler,
						ArrayList<ConversationGroup> currentConversation) {
		setCurrentManager(this);

		client = new MuzyAsyncHttpClient(context.getApplicationContext());
		handler = new MyHandler(this);
		this.recipientId = recipientId;
		this.url = url;
		this.listeningActivityHandler = listeningActivityHandler;

		if (currentConversation != null) {
			hasLoadedInitialData = true;
			for (ConversationGroup group : currentConversation) {
				for (Message message : group.getMessages()) {
					knownMessageIds.add(message.getId());
					allMessages.add(message);
				}
			}
		}
	}

	// Calling die() will stop any data downloading, and is required if you are abandoning this
	// ConversationManager.  It cancels the pending request and timer so that nothing keeps the
	// notification handler chain alive.
	public synchronized void die() {
		if (currentResponseHandler != null) {
			currentResponseHandler.cancel();
		}
		if (updateTimer != null) {
			updateTimer.cancel();
		}

		handler.die();
		clearCurrentManager();
	}

	// Call after first constructed to receive updates
	public synchronized void setListeningActivityHandler(Handler listeningActivityHandler) {
		this.listeningActivityHandler = listeningActivityHandler;
	}

	// Tell this ConversationManager to not notify the current listeningActivityHandler
	public synchronized void clearListeningActivityHandler() {
		this.listeningActivityHandler = null;
	}

	// Call when the Activity is in onResume() -- ensures that we are running on the correct thread
	public void startUpdating() {
		handler.sendEmptyMessage(START_UPDATING);
	}

	// Sends the avatar URL, if already known, to the listeningActivityHandler
	public void sendAvatarUrl() {
		handler.sendEmptyMessage(LOAD_AVATAR);
	}

	// Note: Call this method immediately after receiving the NEW_MESSAGES_AVAILABLE notification,
	// to fetch the list of conversation groups on the same thread.
	public synchronized ArrayList<ConversationGroup> getConversationGroups() {
		if (!hasLoadedInitialData) {
			return null;
		} else {
			ArrayList<ConversationGroup> conversationGroups = new ArrayList<ConversationGroup>();
			ConversationGroup currGroup = null;
			ConversationGroup tmpGroup;
			for (Message message : allMessages) {
				if (currGroup == null || currGroup.getUserId() != message.getUserId()) {
					tmpGroup = new ConversationGroup(message.getUserId(), message.getUsername(), message.getPhotoUrl());
					conversationGroups.add(tmpGroup);
					currGroup = tmpGroup;
				}
				currGroup.addMessage(message);
			}
			return conversationGroups;
		}
	}

	// Used to avoid duplicates in the array.  Only has to be called if we sent a message
	// and it was successful.
	public synchronized void sentMessage(Message message) {
		if (knownMessageIds.add(message.getId())) {
			allMessages.add(message);
		}
	}

	// Set when the activity retains this manager across a configuration change; the next
	// START_UPDATING then only resumes updating if nothing is already scheduled or pending.
	public synchronized void setProbablyRotating() {
		probablyRotating = true;
	}
	private synchronized boolean getProbablyRotating() {
		if (probablyRotating) {
			probablyRotating = false;
			return true;
		} else {
			return false;
		}
	}

	private synchronized boolean updateNow(int userId) {
		if (listeningActivityHandler != null && userId == recipientId) {
			handler.sendEmptyMessage(LOAD_MESSAGES);
			return true;
		} else {
			return false;
		}
	}

	// Call only on manager's thread
	private synchronized boolean addMessages(Iterable<Message> messages) {
		boolean hasAdded = false;
		for (Message message : messages) {
			if (knownMessageIds.add(message.getId())) {
				allMessages.add(message);
				hasAdded = true;
			}
		}
		return hasAdded;
	}

	// Loads list of messages.  Each should be a JSONObject, but for safety we still check the type.
	private void addMessages(JSONArray messages) {
		ArrayList<Message> parsed = new ArrayList<Message>();
		for (int i = 0; i < messages.length(); i++) {
			Message message;
			try {
				message = new Message(messages.getJSONObject(i));
			} catch (JSONException e) {
				informRequestFailure();
				return;
			}
			parsed.add(message);
		}
		if (addMessages(parsed) || !hasLoadedInitialData) {
			informNewMessagesAvailable();
		}
	}

	// Only call on the manager's thread
	private void resumeUpdating() {
        // Start loading unless a check is already scheduled or a request is pending.
        if (updateTimer == null && currentResponseHandler == null) {
            loadMessages();
        }
	}

	private void scheduleCheckForUpdates() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}

		if (listeningActivityHandler != null) {
			updateTimer = new Timer();
			updateTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(LOAD_MESSAGES);	// Back to the manager's thread
					}
				}, updateInterval * 1000);
		}
	}

	// Call only on the manager's thread
	private void loadMessages() {
		RequestParams params = null;
		if (since != null) {
			params = new RequestParams("since", since);
		}

		currentResponseHandler = new CancelableAsyncHttpResponseHandler(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String stringResponse) {
				JSONObject response;
				try {
					response = new JSONObject(stringResponse);
				} catch (JSONException e) {
					if (!hasLoadedInitialData) {
						informRequestFailure();
					}
					currentResponseHandler = null;
					scheduleCheckForUpdates();
					return;
				}

				if (!response.optBoolean("success", false)) {
					if (!hasLoadedInitialData) {
						informRequestFailure();
					}
					currentResponseHandler = null;
					scheduleCheckForUpdates();
					return;
				}

				final String photoUrl = response.optString("photo_url", null);
				if (photoUrl != null) {
					avatarUrl = photoUrl;
					informAvatarAvailable(photoUrl);
				}

				// The response holds a "messages" array and a "since" marker for the next request.
				try {
					JSONArray messages = response.getJSONArray("messages");
					since = response.getString("since");
					addMessages(messages);
				} catch (JSONException e) {
					if (!hasLoadedInitialData) {
						informRequestFailure();
					}
				}

				scheduleCheckForUpdates();

				hasLoadedInitialData = true;
				currentResponseHandler = null;
			}
			@Override
			public void onFailure(Throwable error, String content) {
				if (!hasLoadedInitialData) {
					informRequestFailure();
				}
				currentResponseHandler = null;
				scheduleCheckForUpdates();
			}
		});

		client.get(url, params, currentResponseHandler);
	}

	private synchronized void informRequestFailure() {
		if (listeningActivityHandler != null) {
			listeningActivityHandler.sendEmptyMessage(REQUEST_ERROR);
		}
	}
	private synchronized void informAvatarAvailable(String url) {
		if (listeningActivityHandler != null) {
			listeningActivityHandler.sendMessage(listeningActivityHandler.obtainMessage(AVATAR_AVAILABLE, url));
		}
	}
	private synchronized void informNewMessagesAvailable() {
		if (listeningActivityHandler != null) {
			listeningActivityHandler.sendEmptyMessage(NEW_MESSAGES_AVAILABLE);
		}
	}

	private static class CancelableAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		private final AsyncHttpResponseHandler handler;
		private boolean canceled = false;
		public CancelableAsyncHttpResponseHandler(AsyncHttpResponseHandler handler) {
			this.handler = handler;
		}
		public synchronized void cancel() {
			canceled = true;
		}
		private synchronized boolean isCanceled() {
			return canceled;
		}

		public void onSuccess(String content) {
			if (!isCanceled()) {
				handler.onSuccess(content);
			}
		}
		public void onFailure(Throwable error, String content) {
			if (!isCanceled()) {
				handler.onFailure(error, content);
			}
		}
	}

	private static class MyHandler extends Handler {
		private final WeakReference<ConversationManager> refManager;
		public MyHandler(ConversationManager manager) {
			this.refManager = new WeakReference<ConversationManager>(manager);
		}
		public synchronized void die() {
			removeCallbacksAndMessages(null);
			refManager.clear();
		}

		public synchronized void handleMessage(android.os.Message msg) {
			ConversationManager manager = refManager.get();
			if (manager != null) {
				if (msg.what == LOAD_MESSAGES) {
					if (manager.currentResponseHandler == null) {
						manager.loadMessages();
					}
				} else if (msg.what == LOAD_AVATAR) {
					if (manager.avatarUrl != null) {
						manager.informAvatarAvailable(manager.avatarUrl);
					}
				} else if (msg.what == START_UPDATING) {
					if (manager.getProbablyRotating()) {
						manager.resumeUpdating();
					} else if (manager.currentResponseHandler == null) {
						manager.loadMessages();
					}
				}
			}
		}
	}
}
