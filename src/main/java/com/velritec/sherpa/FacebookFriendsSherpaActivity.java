/*
 * Shows the active Facebook session's friends as a list of avatar and name rows, and opens a
 * detail activity for the friend that is tapped. If the launch intent carries a "sherpaState"
 * bundle, the saved friends JSON is loaded and that bundle's friend is reopened at once; otherwise
 * "/me/friends" is fetched asynchronously behind a progress dialog. When the detail activity
 * returns RESULT_OK, the current friends JSON is added to its sherpaState and the whole result is
 * passed up before this activity finishes, so a later launch can skip the fetch. Failures are
 * shown as a long toast near the bottom of the screen.
 */
package com.velritec.sherpa;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.loopj.android.image.SmartImageView;
import com.velritec.MuzyActivity;
import com.velritec.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFriendsSherpaActivity extends MuzyActivity {

	private static final int DIALOG_FETCHING = 100;
	/**
	 * Shares the value 100 with DIALOG_FETCHING, so an errorMessage call that passes this code as
	 * its dialog id also removes the fetching dialog.
	 */
	private static final int ACTION_SHOW_FACEBOOK_FRIEND = 100;
	/**
	 * Graph friend objects read through "name", "id" and picture.data.url; updateData replaces the
	 * whole array, and the adapter reads it live.
	 */
	private JSONArray facebookFriends = new JSONArray();
    private ListView listView;
    /**
     * One params object shared by every row's avatar, built once in onCreate.
     */
    public ViewGroup.LayoutParams avatarLayoutParams;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_friends_sherpa);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A 40 dp square converted to pixels, e.g. density 1.5 gives 60 px.
        int pixelSize = (int)(40 * metrics.density);
        avatarLayoutParams = new ViewGroup.LayoutParams(pixelSize, pixelSize);
        
        listView = (ListView)findViewById(R.id.friendsList);
        listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return facebookFriends.length();
			}

			@Override
			public Object getItem(int position) {
				// Stays null for an out-of-range or non-object entry, and callers must expect
				// that.
				JSONObject friend = null;
				try {
					friend = facebookFriends.getJSONObject(position);
				}
				catch (Exception e) {
				}
				return friend;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.facebook_friends_sherpa_row, null);
				}

                // Rows are recycled, so the avatar added on an earlier binding is found by its tag
                // and removed, keeping one avatar per row.
                SmartImageView old = (SmartImageView)convertView.findViewWithTag("smartImageView");
                if (old != null) {
                    ((RelativeLayout)convertView).removeView(old);
                }

                SmartImageView smartImageView = new SmartImageView(FacebookFriendsSherpaActivity.this);
                smartImageView.setImageResource(R.drawable.no_image_placeholder);
                smartImageView.setTag("smartImageView");
                smartImageView.setLayoutParams(avatarLayoutParams);
                ((RelativeLayout)convertView).addView(smartImageView);
                
				TextView nameTextView = (TextView)convertView.findViewById(R.id.name);

				JSONObject friend = (JSONObject)getItem(position);
				// If the friend is null or a field is missing, the exception is swallowed and the
				// row keeps its earlier name text and the placeholder image.
				try {
					nameTextView.setText(friend.getString("name"));
					smartImageView.setImageUrl(friend.getJSONObject("picture").getJSONObject("data").getString("url"));
				}
				catch (Exception e) {
				}
				return convertView;
			}
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject friend = (JSONObject)listView.getItemAtPosition(position);
				try {
					openFacebookFriend(friend.getString("name"), friend.getString("id"), null);
				}
				catch (Exception e) {
					errorMessage(R.string.oops_facebook_try_later, ACTION_SHOW_FACEBOOK_FRIEND);
				}
				
			}
        });
        	       	        
        // Restoring from the launch bundle happens only on a fresh start, not when the activity is
        // recreated.
        if(savedInstanceState == null) {
        	Bundle sherpaState = getIntent().getBundleExtra("sherpaState");
			if(sherpaState != null) {
				try {
					updateData(new JSONArray(sherpaState.getString("facebook_friends")));
				}
				catch (Exception e) {
					errorMessage(R.string.oops_facebook_try_later, ACTION_SHOW_FACEBOOK_FRIEND);
				}
				// Runs even when parsing the saved friends fails, and passes the bundle on so the
				// detail screen can restore its own state.
				openFacebookFriend(sherpaState.getString("friend_name"), sherpaState.getString("friend_uid"), sherpaState);
			}

        }
        // facebookFriends is not kept across recreation, so a recreated activity or a failed
        // restore also refetches.
        if(facebookFriends.length() < 1) {
        	startFetchingFacebookFriends();
        }
    }
    
	private void updateData(JSONArray friends) {
    	facebookFriends = friends;
    	((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }
	
	private void openFacebookFriend(String name, String uid, Bundle sherpaState) {
    	Intent i = new Intent(this, FacebookFriendsDetailSherpaActivity.class);
    	i.putExtra("friend_name", name);
    	i.putExtra("friend_uid", uid);
    	i.putExtra("sherpaState", sherpaState);
    	startActivityForResult(i, ACTION_SHOW_FACEBOOK_FRIEND);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case ACTION_SHOW_FACEBOOK_FRIEND:
			if(resultCode == Activity.RESULT_OK) {
				// Expects the detail result to carry a sherpaState bundle, which is extended in
				// place and forwarded unchanged otherwise.
				Bundle sherpaState = data.getBundleExtra("sherpaState");
				sherpaState.putString("facebook_friends", facebookFriends.toString());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
			break;
		}
	}

	private void startFetchingFacebookFriends() {
    	showDialog(DIALOG_FETCHING);
    	Bundle params = new Bundle();
    	// Limits the response to picture and name for each friend, which is what the rows show.
    	params.putString("fields", "picture,name");
    	Request request = new Request(Session.getActiveSession(), "/me/friends", params, null, new Request.Callback() {
			@Override
			public void onCompleted(final Response response) {
		        // Dialog and adapter changes are posted to the UI thread.
		        runOnUiThread(new Runnable() {
					@Override
					public void run() {
		    	    	removeDialog(DIALOG_FETCHING);
						if(response.getError() != null) {
							// Passes 0 because the dialog was already removed just above.
							errorMessage(R.string.oops_facebook_try_later, 0);
						} 
						else {
							try {
								updateData(response.getGraphObject().getInnerJSONObject().getJSONArray("data"));
							}
							catch(Exception e) {
								errorMessage(R.string.oops_facebook_try_later, 0);
							}
						}
					}
		        });
			}
		});
    	request.executeAsync();
	}
	
    /**
     * Builds the indeterminate fetching dialog; any other id yields null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_FETCHING:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.progress_facebook_friends));
            ((ProgressDialog)dialog).setIndeterminate(true);
        }
        return dialog;
    }
    
	/**
	 * A dialog id above 0 is removed before the toast; 0 means there is no dialog to close.
	 */
	private void errorMessage(final int message, final int dialog) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(dialog > 0) {
					removeDialog(dialog);
				}
        		Toast toast = Toast.makeText(FacebookFriendsSherpaActivity.this, message, Toast.LENGTH_LONG);
			    toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 80);
        		toast.show();
			}
		});
	}

}
