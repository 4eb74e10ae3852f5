package com.velritec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.sydania.franklysdk.app.RoomListActivity;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velritec.apps_list.AppsList;
import com.velritec.apps_list.MoreAppsActivity;
import com.velritec.auth.IntroScreenActivity;
import com.velritec.docomo.PhotoCollectionService;
import com.velritec.flurry.FlurryUtil;
import com.velritec.frankly.FranklyHelper;
import com.velritec.messages.ConversationActivity;
import com.velritec.messages.MessagesInboxActivity;
import com.velritec.webview.InternalWebView;
import com.velritec.webview.InternalWebViewClient;
import com.velritec.webview.InternalWebViewListener;
import com.velritec.webview.InternalWebViewScrollListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	private static final String LOG_TAG = MainActivity.class.getSimpleName();
	private static final int ACTION_AUTH = 100;
	private static final int ACTION_APP_PRESSED = 101;
	private static final int ACTION_EXTERNAL_IMAGE = 102;
	private static final int ACTION_MORE_APPS_PRESSED = 103;
	private static final int ACTION_MESSAGE_INBOX = 104;
	private static final int ACTION_MESSAGE_CONVERSATION = 105;

	private static final int DIALOG_DELETING_ACCOUNT = 200;

	private ActionBar actionBar;
	private ImageView feedSwitchButtonPopular;
	private ImageView feedSwitchButtonRecent;
	private ImageView selectedFeedButton;
	private View backToTopView;

	private InternalWebView webView;

	private ProgressBar webViewSpinner;
	private View webViewErrorView;

	private AppsList appsList;

	private Timer forMeChecker;
	private AsyncHttpClient forMeCheckerClient;
	private TextView forMeButtonCounter;
	private Timer messageChecker;
	private AsyncHttpClient messageCheckerClient;
	private TextView messageButtonCounter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		associateCurrentUserWithFranklyIfNeeded();
		upgradeFacebookToken();

		actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		View feedSwitches = this.getLayoutInflater().inflate(
				R.layout.actionbar_feed_switch, null);

		feedSwitchButtonRecent = (ImageView) feedSwitches
				.findViewById(R.id.feedSwitchButtonRecent);
		feedSwitchButtonPopular = (ImageView) feedSwitches
				.findViewById(R.id.feedSwitchButtonPopular);
		backToTopView = feedSwitches.findViewById(R.id.backToTopView);

		actionBar.setCustomView(feedSwitches);

		setContentView(R.layout.activity_main);

		appsList = (AppsList) findViewById(R.id.appsList);

		checkVersion();

        // Register device with Google Cloud Messaging.
        try {
            GCMRegistrar.checkDevice(this);

            final String regId = GCMRegistrar.getRegistrationId(this);
            if (regId.equals("")) {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
            } else {
                GCMManager.sync(this);
            }
        } catch (UnsupportedOperationException e) {
            // Ignore
        }

		final HorizontalScrollView appsScrollView = (HorizontalScrollView) findViewById(R.id.appsScrollView);
		final LinearLayout.LayoutParams appsScrollViewLayoutParams = (LinearLayout.LayoutParams) appsScrollView
				.getLayoutParams();

		webView = (InternalWebView) findViewById(R.id.webView);
		webView.setScrollListener(new InternalWebViewScrollListener() {
			@Override
			public void onScrollChanged(InternalWebView webView, int x, int y,
					int oldx, int oldy) {
				appsScrollViewLayoutParams.setMargins(0,
						-Math.min(appsScrollView.getHeight(), y), 0, 0);
				appsScrollView.setLayoutParams(appsScrollViewLayoutParams);

				// Swap the feed switch buttons for the "back to top" view
				if (y > 0 && oldy <= 0) {
					// Hide feed switch buttons
					feedSwitchButtonPopular.setVisibility(View.GONE);
					feedSwitchButtonRecent.setVisibility(View.GONE);

					// Show "back to top" button
					backToTopView.setVisibility(View.VISIBLE);

				} else if (y <= 0 && oldy > 0) {
					// Hide "back to top" button
					backToTopView.setVisibility(View.GONE);

					// Show feed switch buttons
					feedSwitchButtonPopular.setVisibility(View.VISIBLE);
					feedSwitchButtonRecent.setVisibility(View.VISIBLE);
				}
			}
		});

		FrameLayout mainLayout = (FrameLayout) findViewById(R.id.FrameLayout);

		webViewSpinner = new ProgressBar(this);
		webViewSpinner.setLayoutParams(new FrameLayout.LayoutParams(50, 50,
				Gravity.CENTER));
		webViewSpinner.setVisibility(View.GONE);
		mainLayout.addView(webViewSpinner);

		webViewErrorView = this.getLayoutInflater().inflate(
				R.layout.web_view_error, null);
		webViewErrorView.setVisibility(View.GONE);
		mainLayout.addView(webViewErrorView);

		Button button = (Button) webViewErrorView
				.findViewById(R.id.tryAgainButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFeed();
			}
		});

		setSelectedFeedButton(feedSwitchButtonRecent);

		processIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		processIntent();
	}

	private void processIntent() {
		Intent intent = getIntent();
		boolean isRelaunch = isRelaunch();
		boolean loggedIn = isLoggedIn();

		if (!isRelaunch && intent.getType() != null
				&& intent.getType().startsWith("image/")) {
			Intent postIntent = new Intent(this, PostingActivity.class);
			postIntent.setData((Uri) intent
					.getParcelableExtra(Intent.EXTRA_STREAM));

			SharedPreferences prefs = getSharedPreferences("posting",
					Context.MODE_PRIVATE);
			String appName = prefs.getString("lastExternalAppPressed", null);
			long appPressedAt = prefs.getLong("lastExternalAppPressedAt", 0);

			if (appName != null
					&& System.currentTimeMillis() - appPressedAt < 1000 * 60 * 60 * 3) {
				postIntent.putExtra("appName", "external:" + appName);
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("lastExternalAppPressed");
			editor.remove("lastExternalAppPressedAt");
			editor.commit();

			startActivityForResult(postIntent, ACTION_EXTERNAL_IMAGE);
			MuzyActivity.activityWithChanges = null;

		} else if (!loggedIn) {
			Intent introScreenIntent = new Intent(this,
					IntroScreenActivity.class);
			startActivityForResult(introScreenIntent, ACTION_AUTH);

		} else {
			loadFeed();

			if (!isRelaunch && isDeepLink(intent.getData())) {
				// When opening for the first time via deep link, we get the
				// link info from server.
				MuzyAsyncHttpClient linkClient = new MuzyAsyncHttpClient(this);
				RequestParams linkParams = new RequestParams();

				linkParams.put("target_url", intent.getDataString());

				linkClient.post("https://photoapp.example/mobile_app/link_info", linkParams,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
								try {
									boolean success = response
											.getBoolean("success");
									String uriString = response
											.getString("muzybridge");

									if (success && uriString != null) {
										Uri uri = Uri.parse(uriString);
										InternalWebViewClient
												.handleMuzybridgeUri(
														MainActivity.this, uri,
														null, webView);
									}

								} catch (JSONException e) {
									// Ignore
								}
							}
						});
			}
		}

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancelAll();

		if (!isRelaunch) {
			Bundle notificationInfo = intent
					.getBundleExtra("notificationInfo");

			if (notificationInfo != null) {
				String id = notificationInfo.getString("t");

				if (id != null) {
					MuzyAsyncHttpClient notificationClient = new MuzyAsyncHttpClient(
							this);
					RequestParams params = new RequestParams("t", id);

					notificationClient.post(
							"https://photoapp.example/android_app/received_notification", params, null);
				}

				String type = notificationInfo.getString("notification_type");

				if ("open_for_me".equals(type) && loggedIn) {
					showForMe();
				} else if ("internal_path".equals(type) && loggedIn) {
					openInternalLink(
							notificationInfo.getString("internal_path"),
                            notificationInfo.getString("title")
							);
				} else if ("message".equals(type) && loggedIn) {
					openMessage(Integer.valueOf(
							notificationInfo.getString("user_id")),
							notificationInfo.getString("username"));
				} else if ("open_url".equals(type)) {
					openExternalLink(notificationInfo.getString("url"));
				} else if ("app_store".equals(type)) {
					Utils.openExternalApp(this, getPackageName());
				}
			}
		}
	}

	private boolean isLoggedIn() {
		return getSharedPreferences("auth", Context.MODE_PRIVATE).getBoolean(
				"loggedIn", false);
	}

	private boolean isRelaunch() {
		Intent intent = getIntent();

		return intent != null
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
	}

	private void openMessage(int userId, String username) {
		Intent openIntent = new Intent(MainActivity.this,
				ConversationActivity.class);
		openIntent.putExtra("user_id", userId);
		openIntent.putExtra("username", username);

		startActivityForResult(openIntent, ACTION_MESSAGE_CONVERSATION);
	}

	@SuppressWarnings("RedundantIfStatement")
	private Boolean isDeepLink(Uri uri) {
		if (uri == null) {
			return false;
		} else {
			String host = uri.getHost();
			if (host.equals("photoapp.example") || host.endsWith(".photoapp.example")) {
				return true;
			}

			return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		stopForMeChecker();
		stopMessageChecker();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		MuzyActivity.activityWithChanges = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		MenuItem messagesMenuItem = menu.findItem(R.id.action_messages);

		View messageInboxButton = this.getLayoutInflater().inflate(
				R.layout.actionbar_button_with_counter, null);

		messageInboxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessageInbox();
			}
		});

		ImageView messageInboxButtonIcon = (ImageView) messageInboxButton
				.findViewById(R.id.button_icon);
		messageInboxButtonIcon
				.setImageResource(R.drawable.message_inbox_navbar_button);

		MenuItemCompat.setActionView(messagesMenuItem, messageInboxButton);

		messageButtonCounter = (TextView) messageInboxButton
				.findViewById(R.id.button_counter);

		MenuItem forMeMenuItem = menu.findItem(R.id.action_notifications);

		View forMeButton = this.getLayoutInflater().inflate(
				R.layout.actionbar_button_with_counter, null);

		forMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForMe();
			}
		});

		ImageView forMeButtonIcon = (ImageView) forMeButton
				.findViewById(R.id.button_icon);
		forMeButtonIcon.setImageResource(R.drawable.for_me_button_image);

		MenuItemCompat.setActionView(forMeMenuItem, forMeButton);

		forMeButtonCounter = (TextView) forMeButton
				.findViewById(R.id.button_counter);

		if (!MuzyApplication.showDocomo()) {
			MenuItem deleteMenuItem = menu.findItem(R.id.action_delete_account);
			deleteMenuItem.setVisible(false);
			deleteMenuItem.setEnabled(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title = item.getTitle().toString();

		if (title.equals(getString(R.string.menu_reload_feed))) {
			FlurryUtil.sendEventWithParams("Menu", "Type", "ReoadFeed");
			loadFeed();
		} else if (title.equals(getString(R.string.menu_my_muzy))) {
			showMyMuzy();
		} else if (title.equals(getString(R.string.menu_search))) {
			onSearchRequested();
		} else if (title.equals(getString(R.string.menu_added))) {
			showAddedByMe();
		} else if (title.equals(getString(R.string.menu_added_me))) {
			showAddedMe();
		} else if (title.equals(getString(R.string.menu_settings))) {
			showSettings();
		} else if (title.equals(getString(R.string.menu_feedback))) {
			showFeedback();
		} else if (title.equals(getString(R.string.menu_sign_out))) {
			signOut();
		} else if (title.equals(getString(R.string.menu_delete_account))) {
			confirmDeleteAccount();
		} else if (title.equals(getString(R.string.menu_chat))) {
			openChatList();
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		if (id == DIALOG_DELETING_ACCOUNT) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(this.getString(R.string.progress_deleting_account));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
		}

		return dialog;
	}

	public void scrollToTop(View view) {
		webView.scrollTo(0, 0);
	}

	@Override
	public boolean onSearchRequested() {
		FlurryUtil.sendEventWithParams("Menu", "Type", "SearchPeople");
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);

		return true;
	}

	private void showSettings() {
		FlurryUtil.sendEventWithParams("Menu", "Type", "Settings");
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	private void showFeedback() {
		FlurryUtil.sendEventWithParams("Menu", "Type", "Feedback");
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	private void showMessageInbox() {
		FlurryUtil.sendEventWithParams("Top Menu", "Type", "Messeges");
		setMessageCount(0);

		Intent inboxIntent = new Intent(this, MessagesInboxActivity.class);
		startActivityForResult(inboxIntent, ACTION_MESSAGE_INBOX);
	}

	private void showForMe() {
		FlurryUtil.sendEventWithParams("Top Menu", "Type", "Notifications");
		setForMeCount(0);
		openInternalLink("/mobile_app/own",
                getString(R.string.menu_notifications)
                );
	}

	private void showMyMuzy() {
		FlurryUtil.sendEventWithParams("Menu", "Type", "MyMuzy");
		openInternalLink("/mobile_app/blog/me",
                getString(R.string.menu_my_muzy)
                );
	}

	private void showAddedByMe() {
		FlurryUtil.sendEventWithParams("Menu", "Type", "AddedByMe");
		openInternalLink("/mobile_app/following/me",
                getString(R.string.menu_added));
	}

	private void showAddedMe() {
		FlurryUtil.sendEventWithParams("Menu", "Type", "AddedMe");
		openInternalLink("/mobile_app/followers/me",
                getString(R.string.menu_added_me));
	}

	private void openInternalLink(String path, String title) {
		// Only a path on the app's own host; "//host" or no leading slash would change the host.
		if (path == null || !path.startsWith("/") || path.startsWith("//")) {
			return;
		}

		Bundle params = new Bundle();
		params.putString("url", "https://photoapp.example" + path);
		params.putString("name", title);

		Intent intent = new Intent(this, InternalLinkActivity.class);
		intent.putExtra("params", params);
		startActivity(intent);
	}

	private void openExternalLink(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	private void openChatList() {
		FlurryUtil.sendEventWithParams("Top Menu", "Type", "Chat");
		Intent intent = new Intent(this, RoomListActivity.class);
		startActivity(intent);
	}

	public static void removeSessionData(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("auth",
				Context.MODE_PRIVATE).edit();
		editor.remove("loggedIn");
		editor.remove("userId");
		editor.remove("access_token");
		editor.remove("access_token_expires");
		editor.commit();

		Session session = Session.getActiveSession();

		if (session != null) {
			session.closeAndClearTokenInformation();
		}

		new MuzyPersistentCookieStore(context).clear();

		context.stopService(new Intent(context, PhotoCollectionService.class));

        GCMManager.sync(context);
	}

	private void signOut() {
		FlurryUtil.sendEventWithParams("Menu", "Type", "SignOut");
		removeSessionData(this);
		webView.loadUrl("about:blank");
		webView.clearCookies();
		webViewSpinner.setVisibility(View.VISIBLE);

		FranklyHelper.signOutFromFrankly(this);

		stopForMeChecker();
		stopMessageChecker();

		// Prompt sign-in screen
		Intent introScreenIntent = new Intent(this, IntroScreenActivity.class);
		startActivityForResult(introScreenIntent, ACTION_AUTH);
	}

	private void confirmDeleteAccount() {
		final Handler enableHandler = new Handler();

		final AlertDialog deleteDialog = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.confirm_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteAccountConfirmed();
							}
						})
				.setNegativeButton(R.string.confirm_cancel, null)
				.setTitle(R.string.menu_delete_account)
				.setMessage(R.string.confirm_delete_account)
				.setIcon(R.drawable.ic_alert_warning).create();

		deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				final Button ok = ((AlertDialog) dialog)
						.getButton(DialogInterface.BUTTON_POSITIVE);
				ok.setEnabled(false);
				enableHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ok.setEnabled(true);
					}
				}, 3000);
			}
		});

		deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				enableHandler.removeCallbacksAndMessages(null);
			}
		});

		deleteDialog.show();
	}

	private void deleteAccountConfirmed() {
		showDialog(DIALOG_DELETING_ACCOUNT);

		AsyncHttpClient client = new MuzyAsyncHttpClient(this);
		client.delete("https://photoapp.example/docomo/delete_account",
				new AsyncHttpResponseHandler() {
					boolean wasSuccessful = false;

					@Override
					public void onSuccess(String content) {
						wasSuccessful = true;
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Log.d("mAct.del.handler", "onFailure "
								+ error.getMessage() + " + content: " + content);
					}

					@Override
					public void onFinish() {
						MainActivity.this.removeDialog(DIALOG_DELETING_ACCOUNT);

						if (wasSuccessful) {
							signOut();
							Toast.makeText(MainActivity.this,
									R.string.deleted_account,
									Toast.LENGTH_LONG).show();

						} else {
							Toast.makeText(MainActivity.this,
									R.string.oops_try_again,
									Toast.LENGTH_LONG).show();
						}
					}
				}

		);
	}

	public void appPressed(View view) {
		AppsList.App app = (AppsList.App) view.getTag();

		FlurryUtil.sendEventWithParams("AppListView:OpenApp", "Type",
				app.getDisplayName());

		if (app.isInternal()) {
			try {
				Intent intent = new Intent(
						this,
						Class.forName("com.velritec.apps." + app.getName()
								+ "AppActivity"));
				startActivityForResult(intent, ACTION_APP_PRESSED);

				Stats.recordAppLaunch(this, app);
			} catch (ClassNotFoundException e) {
				// Ignore
			}
		} else {
			Utils.externalAppPressed(this, app.getName());
			Stats.recordAppLaunch(this, app);
		}
	}

	public void moreAppsPressed(View view) {
		FlurryUtil.sendEvent("AppListView:AddApp");
		Intent intent = new Intent(this, MoreAppsActivity.class);
		startActivityForResult(intent, ACTION_MORE_APPS_PRESSED);
	}

	private void loadFeed() {
		startForMeChecker();
		startMessageChecker();

		webViewErrorView.setVisibility(View.GONE);
		webViewSpinner.setVisibility(View.VISIBLE);

		String feed = selectedFeedButton == feedSwitchButtonRecent ? "recent"
				: "popular";

		webView.loadUrlWithListener("https://photoapp.example/mobile_app/" + feed,
				new InternalWebViewListener() {
					@Override
					public void onReady() {
						webViewSpinner.setVisibility(View.GONE);
					}

					@Override
					public void onError() {
						webViewErrorView.setVisibility(View.VISIBLE);
						webViewSpinner.setVisibility(View.GONE);
						webView.loadUrl("about:blank");
					}
				});

		appsList.refreshApps();
	}


	private void startForMeChecker() {
		stopForMeChecker();

		forMeChecker = new Timer();
		forMeChecker.schedule(new TimerTask() {
			@Override
			public void run() {
				forMeCheckerClient = new MuzyAsyncHttpClient(MainActivity.this);
				forMeCheckerClient.get("https://photoapp.example/mobile_app/own?count=1",
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
								try {
									final int forMeCount = response
											.getInt("count");

									MainActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													MainActivity.this
															.setForMeCount(forMeCount);
												}
											});

								} catch (JSONException e) {
									// Ignore
								}
							}
						}
				);
			}
		}, 0, 1000 * 60 * 2);
	}

	private void startMessageChecker() {
		stopMessageChecker();

		messageChecker = new Timer();
		messageChecker.schedule(new TimerTask() {
			@Override
			public void run() {
				messageCheckerClient = new MuzyAsyncHttpClient(
						MainActivity.this);
				messageCheckerClient.get(
						"https://photoapp.example/mobile_app/unread_messages_count",
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
								try {
									final int messagesCount = response
											.getInt("count");

									MainActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													MainActivity.this
															.setMessageCount(messagesCount);
												}
											});

								} catch (JSONException e) {
									// Ignore
								}
							}
						}
				);
			}
		}, 0, 1000 * 60 * 2);
	}


	private void stopForMeChecker() {
		if (forMeChecker != null) {
			forMeChecker.cancel();
			forMeChecker = null;
		}

		if (forMeCheckerClient != null) {
			forMeCheckerClient.cancelRequests(MainActivity.this, true);
			forMeCheckerClient = null;
		}
	}

	private void stopMessageChecker() {
		if (messageChecker != null) {
			messageChecker.cancel();
			messageChecker = null;
		}

		if (messageCheckerClient != null) {
			messageCheckerClient.cancelRequests(MainActivity.this, true);
			messageCheckerClient = null;
		}
	}

	private void setForMeCount(int count) {
		if (forMeButtonCounter != null) {
			if (count > 0) {
				forMeButtonCounter.setText(String.valueOf(count));
				forMeButtonCounter.setVisibility(View.VISIBLE);
			} else {
				forMeButtonCounter.setVisibility(View.GONE);
			}
		}
	}

	private void setMessageCount(int count) {
		if (messageButtonCounter != null) {
			if (count > 0) {
				messageButtonCounter.setText(String.valueOf(count));
				messageButtonCounter.setVisibility(View.VISIBLE);
			} else {
				messageButtonCounter.setVisibility(View.GONE);
			}
		}
	}

	private void checkVersion() {
		MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(this);
		client.get("https://photoapp.example/mobile_app/check_version",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							String status = response.getString("status");
							if (status.equals("update_required")) {
								startActivity(new Intent(MainActivity.this,
										ForcedUpdateActivity.class));
								finish();
							}
						} catch (JSONException e) {
							// Ignore
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		boolean loggedIn = getSharedPreferences("auth", Context.MODE_PRIVATE)
				.getBoolean("loggedIn", false);

		if (loggedIn) {
			if (requestCode == ACTION_APP_PRESSED) {
				setSelectedFeedButton(feedSwitchButtonRecent);
			}

			webView.loadCookies();
			loadFeed();

			if (requestCode == ACTION_AUTH) {
				FlurryUtil.sendEvent("User:Home");
				FranklyHelper.associateCurrentUserWithFranklyIfNeeded(this);
			}

		} else {
			finish();
		}
	}

	public void setFeedRecent(View view) {
		FlurryUtil.sendEventWithParams("Top Menu", "Type", "Feed");
		setSelectedFeedButton(feedSwitchButtonRecent);
		loadFeed();
	}

	public void setFeedPopular(View view) {
		FlurryUtil.sendEventWithParams("Top Menu", "Type", "Popular");
		setSelectedFeedButton(feedSwitchButtonPopular);
		loadFeed();
	}

	private void setSelectedFeedButton(ImageView selected) {
		selectedFeedButton = selected;
		feedSwitchButtonRecent.setEnabled(selectedFeedButton != feedSwitchButtonRecent);
		feedSwitchButtonPopular.setEnabled(selectedFeedButton != feedSwitchButtonPopular);
	}

	private void upgradeFacebookToken() {
		SharedPreferences prefs = getSharedPreferences("auth", Context.MODE_PRIVATE);
		String oldAccessToken = prefs.getString("access_token", null);

		if (oldAccessToken != null) {
			// Let's try to upgrade the token
			Session session = Session.getActiveSession();

			if (session == null) {
				session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
				AccessToken accessToken = AccessToken.createFromExistingAccessToken(
						oldAccessToken,
						null,
						null,
						null,
						null
				);

				session.open(accessToken, null);
				Session.setActiveSession(session);
				SharedPreferences.Editor editor = prefs.edit();

				editor.remove("access_token");
				editor.remove("access_token_expires");
				editor.remove("last_update");
				editor.commit();
			}
		}
	}

	private void associateCurrentUserWithFranklyIfNeeded() {
		boolean isRelaunch = isRelaunch();
		boolean loggedIn = isLoggedIn();

		if(loggedIn && !isRelaunch){
			FranklyHelper.associateCurrentUserWithFranklyIfNeeded(this);
		}
	}

}
