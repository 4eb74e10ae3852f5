/*
 * Shows an inbox of conversations fetched as JSON and lets the user open one. onCreate sets up an
 * adapter that reads the shared entries array, then starts the first load. loadMessages sends a
 * GET request and cancels any earlier one first. On success it passes the "users" array to
 * updateData, which replaces entries and switches between the list and a placeholder. Tapping a
 * row opens ConversationActivity for that user, and coming back from it reloads the inbox without
 * a progress dialog, while the refresh menu item reloads with one.
 */
package com.velritec.messages;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.image.SmartImageView;
import com.velritec.MuzyActivity;
import com.velritec.MuzyAsyncHttpClient;
import com.velritec.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesInboxActivity extends MuzyActivity {
    /**
     * Rows read by the adapter. updateData replaces the whole array rather than editing it. It
     * starts empty so getCount returns 0 before the first load completes.
     */
    private JSONArray entries = new JSONArray();
    /**
     * Shared by every row's avatar view. It is built once in onCreate from the screen density.
     */
    private ViewGroup.LayoutParams avatarLayoutParams;

    /**
     * Dialog id handled by onCreateDialog. errorMessage treats 0 as "no dialog to close", so this
     * id must stay above 0.
     */
    private static final int DIALOG_FETCHING = 1;

    /**
     * Kept so a new load can cancel the request that is still running.
     */
    private MuzyAsyncHttpClient messagesClient;

    private TextView placeholder;
    private ListView listView;

    /**
     * Request code for the conversation screen. onActivityResult reloads the inbox when it sees
     * this code.
     */
    private static final int ACTION_CONVERSATION = 100;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_inbox);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Converts 40 density-independent pixels to pixels. For example, a density of 2.0 gives 80
        // px.
        int avatarSize = (int) (40 * outMetrics.density);

        avatarLayoutParams = new ViewGroup.LayoutParams(avatarSize, avatarSize);

        placeholder = (TextView)findViewById(R.id.placeholder);
        listView = (ListView)findViewById(R.id.messagesListView);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return MessagesInboxActivity.this.entries.length();
            }

            @Override
            public Object getItem(int i) {
                // Stays null when the index holds no JSON object, because the JSONException is
                // swallowed.
                JSONObject object = null;
                try {
                    object = MessagesInboxActivity.this.entries.getJSONObject(i);
                } catch (JSONException e) {}
                return object;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                View row;
                if(convertView == null) {
                    row = MessagesInboxActivity.this.getLayoutInflater().inflate(R.layout.message_inbox_row, null);
                } else {
                    row = convertView;
                }

                // The avatar view is removed and a new one added on every bind, so a recycled row
                // never keeps the previous row's image. The cast requires the row layout's root to
                // be a RelativeLayout.
                SmartImageView imageView = (SmartImageView)row.findViewWithTag("smartImageView");
                if(imageView != null) {
                    ((RelativeLayout) row).removeView(imageView);
                }
                imageView = new SmartImageView(MessagesInboxActivity.this);
                imageView.setImageResource(R.drawable.no_image_placeholder);
                imageView.setTag("smartImageView");
                imageView.setLayoutParams(avatarLayoutParams);
                ((RelativeLayout) row).addView(imageView);


                TextView nameView = (TextView)row.findViewById(R.id.name);
                TextView lastMessageView = (TextView)row.findViewById(R.id.last_message_text);
                ImageView isOnlineView = (ImageView)row.findViewById(R.id.is_online);
                ImageView isRepliedView = (ImageView)row.findViewById(R.id.is_replied);


                // Fields are bound in order. A missing key ends the try block, so the remaining
                // views keep whatever a recycled row last showed.
                JSONObject entry = (JSONObject)getItem(i);
                try {
                    nameView.setText(entry.getString("username"));

                    // A JSON null message is shown as empty text, not as the string "null".
                    if(entry.isNull("last_message_text")) {
                        lastMessageView.setText("");
                    } else {
                        lastMessageView.setText(entry.getString("last_message_text"));
                    }

                    imageView.setImageUrl(entry.getString("avatar_src"));

                    int bgColor;
                    if(entry.getBoolean("is_unread")) {
                        bgColor = Color.WHITE;
                    } else {
                        // Alpha 1 out of 255 makes read rows almost fully transparent, while
                        // unread rows get opaque white.
                        bgColor = Color.argb(1, 254,254,254);
                    }
                    row.setBackgroundColor(bgColor);

                    isOnlineView.setVisibility(entry.getBoolean("is_online") ? View.VISIBLE : View.GONE);
                    isRepliedView.setVisibility(entry.getBoolean("is_replied") ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {}

                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Goes through the adapter's getItem, so this can be null for a bad entry. The
                // catch below does not handle that case.
                JSONObject entry = (JSONObject)listView.getItemAtPosition(position);
                Intent openIntent = new Intent(MessagesInboxActivity.this, ConversationActivity.class);
                try {
                    // Sends the user's id and name as extras. The request code makes
                    // onActivityResult reload the list afterwards.
                    openIntent.putExtra("user_id", entry.getInt("user_id"));
                    openIntent.putExtra("username", entry.getString("username"));

                    MessagesInboxActivity.this.startActivityForResult(openIntent, ACTION_CONVERSATION);
                } catch (JSONException e) {
                    // Passes 0 because no dialog is open at this point.
                    errorMessage(R.string.oops_conversation_open_problem, 0);
                }
            }
        });

        loadMessages(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_inbox, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean handled = true;
        // Matches the menu item by its title text, not by its id.
        if(item.getTitle().equals(getString(R.string.menu_refresh))) {
            loadMessages(true);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    private void updateData(JSONArray jsonArray) {
        entries = jsonArray;
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

        if(entries.length() > 0) {
            placeholder.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * showSpinner false gives a silent reload, used after returning from a conversation.
     */
    private void loadMessages(final Boolean showSpinner) {
        if(messagesClient != null) {
            // Drops any earlier load still in progress before starting a new one.
            messagesClient.cancelRequests(this, true);
            messagesClient = null;
        }

        if(showSpinner) {
            showDialog(DIALOG_FETCHING);
        }

        messagesClient = new MuzyAsyncHttpClient(this);
        String url = "https://service.example/messages/mobile_inbox";
        messagesClient.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final JSONObject response) {
                // Posted to the UI thread because removeDialog and updateData touch views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(showSpinner) {
                            removeDialog(DIALOG_FETCHING);
                        }

                        try {
                            JSONArray userArray;
                            // isNull is true for an absent key as well as a JSON null. Either way
                            // the list becomes empty and the placeholder is shown.
                            if(response.isNull("users")) {
                                userArray = new JSONArray();
                            } else {
                                userArray = response.getJSONArray("users");
                            }

                            updateData(userArray);
                        } catch (JSONException e) {
                            // Reached when "users" holds something other than an array.
                            errorMessage(R.string.oops_messages_load_problem, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // Closes the progress dialog only if this load opened one.
                errorMessage(R.string.oops_messages_load_problem, showSpinner ? DIALOG_FETCHING : 0);
            }

        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null, so no dialog is created.
        Dialog dialog = null;
        ProgressDialog progress;
        switch(id) {
            case DIALOG_FETCHING:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.progress_messages));
                progress.setIndeterminate(true);
                dialog = progress;
                break;
        }
        return dialog;
    }

    /**
     * Shows a long toast with the string resource. A dialogToClose of 0 or less closes nothing. It
     * runs on the UI thread, so network callbacks can call it directly.
     */
    private void errorMessage(final int resource, final int dialogToClose) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dialogToClose > 0) {
                    removeDialog(dialogToClose);
                }

                Toast toast = Toast.makeText(MessagesInboxActivity.this, resource, Toast.LENGTH_LONG);
                // The toast sits 80 px above the bottom edge, centred horizontally.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 80);
                toast.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads whatever result code the conversation returned.
        if(requestCode == ACTION_CONVERSATION) {
            loadMessages(false);
        }
    }
}
