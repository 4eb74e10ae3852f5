/*
 * Runs the profile settings screen: it loads the user's profile, photo and notification switches
 * from the server, shows them, and posts each change back as it is made. loadSettings fills the
 * shared fields and views, and buildNotificationsTable turns notificationSettings into checkbox
 * rows. Text fields save when they lose focus, the about text saves from a dialog, and the photo
 * saves after a picker activity returns. All saves go through updateSettingsFromParams, except
 * notification switches, which go through saveNotificationState. Analytics events record each
 * change and whether the server accepted it.
 */
package com.velritec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velritec.docomo.DocomoOAuthActivity;
import com.velritec.docomo.PhotoCollectionService;
import com.velritec.flurry.FlurryUtil;
import com.velritec.settings.ChangePasswordActivity;
import com.velritec.settings.NotificationSetting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Listens to its own text fields' focus changes so that leaving a field can save it.
 */
public class SettingsActivity extends MuzyActivity implements View.OnFocusChangeListener {
	
	// Activity result request codes
	private static final int ACTION_SHERPA = 100,
							ACTION_DOCOMO_AUTH = 101,
							ACTION_SET_PASSWORD = 102;
	
	// Dialog IDs
	private static final int DIALOG_LOADING = 200,
							 DIALOG_ABOUT = 201;
	
	// UI elements
	private EditText username;
	private EditText title;
	private EditText email;
	private TextView about;
	private ImageView photo;
	private EditText editAbout;
	private TextView changePassword;
	private TableLayout settingsTable;
	private TableLayout notificationsTable;
	private View notificationsHeader;
	private View connectionsHeader;
	private Button photocollection;
	private View errorView;
	/**
	 * Takes focus before the about dialog opens, so no profile field keeps focus and saves while
	 * the dialog is up.
	 */
	private LinearLayout focusBlackHole;
	
	// The value of the text field when it was focused
	private String lastTextValue;
	
	/**
	 * Holds the photo as shown, so onSaveInstanceState can parcel it and a recreated activity can
	 * show it again without fetching it.
	 */
	private Bitmap bitmap;
	
	/**
	 * Null whenever the server sent no notification switches or an empty list;
	 * buildNotificationsTable then hides the notifications section.
	 */
	private ArrayList<NotificationSetting> notificationSettings;
	/**
	 * Its inverse is what editPassword passes to ChangePasswordActivity, and it picks the label on
	 * the password row.
	 */
	private boolean hasDefaultPassword;
	private boolean hasDocomoToken;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		FlurryUtil.sendEvent("Settings");
		
		focusBlackHole = (LinearLayout) findViewById(R.id.focusBlackHole);
		settingsTable = (TableLayout) findViewById(R.id.settingsTable);
		
		username = (EditText) findViewById(R.id.username);
		username.setOnFocusChangeListener(this);
		title = (EditText) findViewById(R.id.title);
		title.setOnFocusChangeListener(this);
		email = (EditText) findViewById(R.id.email);
		email.setOnFocusChangeListener(this);
		about = (TextView) findViewById(R.id.about);
		photo = (ImageView) findViewById(R.id.photo);
		changePassword = (TextView) findViewById(R.id.change_password);
		notificationsHeader = findViewById(R.id.notificationsHeader);
		notificationsTable = (TableLayout) findViewById(R.id.notificationsTable);
		connectionsHeader = findViewById(R.id.connectionsHeader);
		photocollection = (Button) findViewById(R.id.photocollection);
		
		// A null bundle means a fresh start, so the settings are fetched; otherwise the values
		// saved in onSaveInstanceState are reused and nothing is fetched.
		if (savedInstanceState == null) {
			// First time opening the activity
			settingsTable.setVisibility(View.GONE);
			
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.MainLayout);
			// The error view is added on top of the main layout, hidden. Its retry button calls
			// loadSettings again.
			errorView = getLayoutInflater().inflate(R.layout.web_view_error, mainLayout, false);
			errorView.setVisibility(View.GONE);
			mainLayout.addView(errorView);
			
			Button button = (Button) errorView.findViewById(R.id.tryAgainButton);
			button.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					loadSettings();
				}
			});
			
			loadSettings();
		}
		else {
			// Restoring the previously saved state
			about.setText(savedInstanceState.getString("about"));
			
			bitmap = savedInstanceState.getParcelable("bitmap");
			photo.setImageBitmap(bitmap);
			notificationSettings = savedInstanceState.getParcelableArrayList("notifications");
			
			hasDefaultPassword = savedInstanceState.getBoolean("hasDefaultPassword");
			updatePasswordButton();
			
			// The photo connection flag and button only come into play when the application
			// enables that feature.
			if (MuzyApplication.showDocomo()) {
				hasDocomoToken = savedInstanceState.getBoolean("hasDocomoToken");
				updateDocomoButtons();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilt on every resume. Before the first load returns, notificationSettings is null, so
		// the section stays hidden until loadSettings fills it.
		buildNotificationsTable();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("about", about.getText().toString());
		outState.putParcelable("bitmap", bitmap);
		// The switches are saved as parcelables, so a recreated activity can rebuild the rows
		// without a request.
		outState.putParcelableArrayList("notifications", notificationSettings);
		
		outState.putBoolean("hasDefaultPassword", hasDefaultPassword);
		outState.putBoolean("hasDocomoToken", hasDocomoToken);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_LOADING:
				// Cancelling the loading dialog, for example with the back key, leaves the screen
				// with RESULT_CANCELED instead of showing a half-filled form.
				DialogInterface.OnCancelListener loadingCancelListener = new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				};
				dialog = buildModalProgressDialog(getString(R.string.progress_settings), loadingCancelListener);
				break;
			case DIALOG_ABOUT:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.dialog_header_about_me);
				
				// The text when the dialog is first made; onPrepareDialog refills the field on each opening
				final String aboutText = about.getText().toString();
				
				// The dialog is built once and then reused by showDialog, so editAbout lives on in
				// a field and onPrepareDialog refreshes it before each showing.
				editAbout = new EditText(this);
				editAbout.setLines(4);
				editAbout.setText(aboutText);
				editAbout.setGravity(Gravity.TOP);
				alert.setView(editAbout);
				
				DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						String aboutViewText = editAbout.getText().toString();
						
						// Check if we're changing the text
						if (!about.getText().toString().equals(aboutViewText)) {
							about.setText(aboutViewText);
							updateSetting("about", aboutViewText);
						}
						
						hideKeyboard();
					}
				};
				alert.setPositiveButton(R.string.confirm_ok, okClick);
				
				DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						hideKeyboard();
					}
				};
				alert.setNegativeButton(R.string.confirm_cancel, cancelClick);
				
				dialog = alert.create();
				// Keeps the soft keyboard up while the dialog is open. The OK and Cancel handlers
				// both call hideKeyboard.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_ABOUT:
				// Move focus to the black hole view so no text field keeps it
				focusBlackHole.requestFocus();
				editAbout.setText(about.getText().toString());
				break;
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft input state instead of hiding it outright, so the result depends on
		// whether the keyboard is showing at that moment.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}
	
	private void loadSettings() {
		showDialog(DIALOG_LOADING);
		
		MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(this);
		// Created before the settings request starts, so the success handler can capture it and
		// fetch the photo from the returned URL.
		final MuzyAsyncHttpClient photoClient = new MuzyAsyncHttpClient(this);
		client.get("https://app.example/mobile_app/user_settings", new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				removeDialog(DIALOG_LOADING);
				
				try {
					// Casting the first parsed value to JSONObject makes a top-level array or
					// plain value fail with a ClassCastException, not with the JSONException
					// handled below.
					JSONObject responseObject = (JSONObject) new JSONTokener(response).nextValue();
					
					// username, email and photo_url are required, and a missing one throws into
					// the error branch. headline and about are optional and are skipped when null.
					username.setText(responseObject.getString("username"));
					email.setText(responseObject.getString("email"));
					
					if (!responseObject.isNull("headline")) {
						title.setText(responseObject.getString("headline"));
					}
					
					if (!responseObject.isNull("about")) {
						about.setText(responseObject.getString("about"));
					}
					
					if (MuzyApplication.showDocomo()) {
						hasDocomoToken = responseObject.getBoolean("has_docomo_token");
						updateDocomoButtons();
					}
					
					// The photo is fetched on its own after the text fields are filled. If that
					// request fails, the rest of the screen is unaffected and the photo is just
					// left as it was.
					photoClient.get(responseObject.getString("photo_url"), new BinaryHttpResponseHandler() {
						
						@Override
						public void onSuccess(byte[] binaryData) {
							
							if (binaryData != null) {
								bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
								photo.setImageBitmap(bitmap);
							}
						}
					});
					
					hasDefaultPassword = responseObject.optBoolean("default_password", false);
					updatePasswordButton();
					
					settingsTable.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
					
					JSONArray notifications = responseObject.optJSONArray("notifications");
					// An absent or empty array both leave notificationSettings null. Each entry
					// needs key, label and value, or the whole load falls into the error branch.
					if (notifications != null && notifications.length() > 0) {
						notificationSettings = new ArrayList<NotificationSetting>();
						for (int i = 0; i < notifications.length(); i++) {
							JSONObject notification = notifications.getJSONObject(i);
							String key = notification.getString("key");
							String label = notification.getString("label");
							Boolean enabled = notification.getBoolean("value");
							notificationSettings.add(new NotificationSetting(key, label, enabled));
						}
					} else {
						notificationSettings = null;
					}
					buildNotificationsTable();
				}
				catch (JSONException e) {
					settingsTable.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				removeDialog(DIALOG_LOADING);
				settingsTable.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Only the three profile text fields register this listener, so the cast holds. It works
	 * because a field loses focus before the next field gains it, which lets one shared
	 * lastTextValue serve all three.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		EditText editText = (EditText)v;
		String textValue = editText.getText().toString();
		
		if (hasFocus) {
			// EditText gained focus, remember the current value
			lastTextValue = textValue;
		}
		else if (!textValue.equals(lastTextValue)) {
			// Value of the text changed, so update it
			updateSetting(v.getTag().toString(), textValue);
		}
	}
	
	public void editAbout(View v) {
		showDialog(DIALOG_ABOUT);
	}
	
	public void editPhoto(View v) {
		Intent sherpaIntent = new Intent(this, SherpaActivity.class);
		startActivityForResult(sherpaIntent, ACTION_SHERPA);
	}
	
	public void editPassword(View v) {
		startActivityForResult(ChangePasswordActivity.getIntent(this, !hasDefaultPassword), ACTION_SET_PASSWORD);
	}
	
	/**
	 * Connects/disconnects the DOCOMO photo collection service.
	 */
	public void togglePhotocollection(View v) {
		// Disconnecting updates the UI at once. The delete request has no response handler, so its
		// result is not checked, and the background collection service is stopped right away.
		if (hasDocomoToken) {
			// disconnect
			MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(this);
			client.delete("https://app.example/docomo/disconnect_token", null);
			
			Intent serviceIntent = new Intent(SettingsActivity.this, PhotoCollectionService.class);
			stopService(serviceIntent);
			
			hasDocomoToken = false;
			updateDocomoButtons();
		} else {
			// ask permission
			Intent intent = DocomoOAuthActivity.getIntent(this, DocomoOAuthActivity.AuthType.OAUTH);
			startActivityForResult(intent, ACTION_DOCOMO_AUTH);
		}
	}
	
	private void updateDocomoButtons() {
		connectionsHeader.setVisibility(View.VISIBLE);
		photocollection.setVisibility(View.VISIBLE);
		if (hasDocomoToken) {
			photocollection.setText(R.string.settings_disconnect_photocollection);
		} else {
			photocollection.setText(R.string.settings_connect_photocollection);
		}
	}
	
	private void updatePasswordButton() {
		if (hasDefaultPassword) {
			changePassword.setText(R.string.settings_set_password);
		} else {
			changePassword.setText(R.string.settings_change_password);
		}
	}
	
	private void showSetPasswordActivity() {
		startActivityForResult(ChangePasswordActivity.getIntent(this, false), ACTION_SET_PASSWORD);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ACTION_SHERPA:
				if (resultCode == RESULT_OK) {
					SherpaActivity.SherpaResult sherpaResult = data.getParcelableExtra("sherpaResult");
					handlePhotoResult(sherpaResult);
				}
				break;
			case ACTION_DOCOMO_AUTH:
				// Errors come back as RESULT_OK too, with the "Error" action.
				if (resultCode == RESULT_OK && (data == null || DocomoOAuthActivity.resultIsSuccess(data))) {
					// token received
					hasDocomoToken = true;
					updateDocomoButtons();
				}
				break;
			case ACTION_SET_PASSWORD:
				if (resultCode == RESULT_OK) {
					// After a password change the screen restarts so the settings, including
					// default_password, are fetched again.
					reloadActivity();
				}
				break;
		}
	}
	
	private void reloadActivity() {
		Intent reload = getIntent();
		// FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the new instance, so
		// whoever started this screen still gets the result.
		reload.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(reload);
		// Finish the activity so the back button won't take us back here.
		finish();
	}
	
	private void handlePhotoResult(SherpaActivity.SherpaResult sherpaResult) {
		try {
			// The picker result is scaled through getBitmap with arguments 200 and 200. Any
			// exception while scaling or saving shows one toast, and the old photo stays.
			bitmap = sherpaResult.getBitmap(this, 200, 200);
			photo.setImageBitmap(bitmap);
			updatePhoto(bitmap);
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.sorry_saving_photo_failed, Toast.LENGTH_LONG).show();
		}
	}
	
	private void updateSetting(final String key, String value) {
		RequestParams params = new RequestParams();
		params.put(key, value);
		updateSettingsFromParams(params, key);
		
		// The analytics label comes from the field name. Any key not listed in
		// getFlurryParamValueForKey is recorded as PhotoChanged.
		FlurryUtil.sendEventWithParams("Settings:Porfile", "Action", getFlurryParamValueForKey(key));
	}
	
	private void updateSettingsFromParams(RequestParams params, final String key) {
		MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(this);
		final Context context = getApplicationContext();
		client.post("https://app.example/mobile_app/update_user", params, new AsyncHttpResponseHandler() {
			// Each request gets its own handler, so this flag belongs to one save. onFinish reads
			// it after success or failure to report the outcome.
			boolean successful = false;
			
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject responseObject = (JSONObject) new JSONTokener(response).nextValue();
					// The server can answer with success false and its own message, which is shown
					// as is. A response that does not parse gets a generic failure toast.
					if (!responseObject.getBoolean("success")) {
						Toast.makeText(context, responseObject.getString("message"), Toast.LENGTH_LONG).show();
					}
					else {
						successful = true;
					}
				}
				catch (JSONException e) {
					Toast.makeText(context, R.string.sorry_saving_settings_failed, Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(context, R.string.sorry_saving_settings_failed, Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onFinish() {
				if (successful) {
					FlurryUtil.sendEventWithParams("Settings:Profile:Status", "Action", getFlurryParamValueForKey(key), "Status", "success");
				} else {
					FlurryUtil.sendEventWithParams("Settings:Profile:Status", "Action", getFlurryParamValueForKey(key), "Status", "failure");
				}
			}
		});
	}
	
	private void updatePhoto(Bitmap bitmap) {
		ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect. The whole image is held in
		// memory and uploaded as a file named photo.png.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(bitmapStream.toByteArray());
		
		RequestParams params = new RequestParams();
		params.put("photo", inputStream, "photo.png");
		// The key "photo" has no entry in getFlurryParamValueForKey, so the status event falls
		// through to PhotoChanged.
		updateSettingsFromParams(params, "photo");
		
		FlurryUtil.sendEventWithParams("Settings:Porfile", "Action", "PhotoChanged");
	}
	
	private void buildNotificationsTable() {
		// Clears the old rows first, so repeated calls from onResume and loadSettings never
		// duplicate rows.
		notificationsTable.removeAllViews();
		if (notificationSettings != null) {
			final int size = notificationSettings.size();
			for (int i = 0; i < size; i++) {
				final NotificationSetting setting = notificationSettings.get(i);
				View row = getLayoutInflater().inflate(R.layout.push_setting_row, null);
				TextView textView = (TextView) row.findViewById(R.id.textView);
				CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);
				
				textView.setText(setting.getLabel());
				// The checked state is set before the listener is attached, so filling in the rows
				// does not trigger saves.
				checkBox.setChecked(setting.isEnabled());
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						// Changes the shared setting object itself, so the new state is saved in
						// instance state and survives a rebuild.
						setting.setEnabled(isChecked);
						saveNotificationState(setting);

						String status = isChecked ? "on" : "off";
						FlurryUtil.sendEventWithParams("Settings:Notification", "Notification",
								getFlurryNotificationValueForKey(setting.getKey()), "Value", status);
					}
				});
				
				notificationsTable.addView(row);
				
				// Separators go only between rows. For three settings the table gets row,
				// separator, row, separator, row, which is five children.
				if (i != size - 1) {
					getLayoutInflater().inflate(R.layout.table_separator_row, notificationsTable);
				}
			}
			
			// This else branch cannot run in practice, because loadSettings never stores an empty
			// list. It still keeps the section hidden if one were saved.
			if (size > 0) {
				notificationsTable.setVisibility(View.VISIBLE);
				notificationsHeader.setVisibility(View.VISIBLE);
			} else {
				notificationsTable.setVisibility(View.GONE);
				notificationsHeader.setVisibility(View.GONE);
			}
		}
		else {
			notificationsTable.setVisibility(View.GONE);
			notificationsHeader.setVisibility(View.GONE);
		}
	}
	
	private void saveNotificationState(NotificationSetting setting) {
		MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(getApplicationContext());
		RequestParams params = new RequestParams();
		// Switches are sent as "1" or "0" under the setting's own key.
		params.put(setting.getKey(), setting.isEnabled() ? "1" : "0");

		// The key and state are copied when the request is made, so a later toggle of the same
		// setting cannot change what this request's status event reports.
		final String keyVal = setting.getKey();
		final boolean isChecked = setting.isEnabled();

		client.post("https://app.example/mobile_app/update_user_notifications", params, new AsyncHttpResponseHandler() {
			boolean successful = false;
			String status = isChecked ? "on" : "off";
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject responseObject = (JSONObject) new JSONTokener(response).nextValue();
					// Only a parsed response with success true counts. A failed request or a bad
					// response stays unsuccessful and is reported in onFinish without a toast.
					if (responseObject.getBoolean("success")) {
						successful = true;
					}
				}
				catch (JSONException e) {
					// Reported as a failure in onFinish
				}
			}
			
			@Override
			public void onFinish() {
				if (successful) {
					FlurryUtil.sendEventWithParams("Settings:Notification:Status", "Notification", getFlurryNotificationValueForKey(keyVal), "Value", status, "Status", "success");
				} else {
					FlurryUtil.sendEventWithParams("Settings:Notification:Status", "Notification", getFlurryNotificationValueForKey(keyVal), "Value", status, "Status", "failure");
				}
			}
		
		});
	}

	private String getFlurryParamValueForKey(String key) {
		// Maps a profile field name to its analytics action. "headline", for example, gives
		// TitleChanged, and any other unmatched key gives PhotoChanged.
		return key.equals("username") ? "NameChanged" :
			   key.equals("headline") ? "TitleChanged" :
			   key.equals("email") ? "EmailChanged" :
			   key.equals("about") ? "AboutMe" : "PhotoChanged";
	}

	private String getFlurryNotificationValueForKey(String key) {
		// Maps a notification key to its analytics label. "adds" gives AddedMe, and any key not
		// listed, whatever it is, gives CommentLikes.
		return key.equals("likes") ? "Likes" :
			key.equals("comments") ? "Comments" :
			key.equals("messages") ? "Messages" :
			key.equals("mentions") ? "Mentions" :
			key.equals("adds") ? "AddedMe" :
			key.equals("repost") ? "Reposts" :
			key.equals("posts") ? "Posts" :
			key.equals("photo_tags") ? "PhotoTags" : "CommentLikes";
	}
}
