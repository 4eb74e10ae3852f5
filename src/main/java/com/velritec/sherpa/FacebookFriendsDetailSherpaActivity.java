/*
 * Shows a grid of one Facebook friend's photos, named by the "friend_name" and "friend_uid"
 * extras, and returns the tapped one to the caller. onCreate sizes the grid columns and wires the
 * adapter and tap handler. It then restores photos and scroll position from a "sherpaState" extra,
 * or fetches them from the Graph "/<uid>/photos" edge, falling back to the profile picture when
 * none come back. A tap downloads the large image, stores it as a temporary bitmap Uri wrapped in
 * a SherpaActivity.SherpaResult, and finishes with RESULT_OK plus a state bundle from which a
 * later launch can rebuild this grid.
 */
package com.velritec.sherpa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.image.SmartImageView;
import com.velritec.DeprecatedManager;
import com.velritec.MuzyActivity;
import com.velritec.MuzyAsyncHttpClient;
import com.velritec.R;
import com.velritec.SherpaActivity;
import com.velritec.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFriendsDetailSherpaActivity extends MuzyActivity {
    private static final int PADDING = 10;
    private static final int NUM_COLUMNS = 4;
    private static final int DIALOG_FETCHING = 100;
    private static final int DIALOG_PHOTO = 101;
    
    private GridView gridView;
    /**
     * Each element holds "src" for the grid thumbnail and "src_big" for the image returned on tap.
     */
    private JSONArray friendPhotos = new JSONArray();
    private int viewSize;
    /**
     * Grid position to scroll to after data loads. It is read from restored state and stays set,
     * so later updateData calls apply it as well.
     */
    private int savedPosition = 0;
    
    String friendName;
    String friendUid;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_friends_detail_sherpa);

        friendName = getIntent().getStringExtra("friend_name");
        friendUid = getIntent().getStringExtra("friend_uid");
        
        setTitle(friendName);
        
        int displayWidth = DeprecatedManager.getDisplayWidth(this);

        // Splits the width into NUM_COLUMNS squares, with PADDING at both edges and between
        // columns. For a 720 px display, (720 - 5 * 10) / 4 gives 167 px, the integer division
        // dropping the remainder.
        viewSize = (displayWidth - ((NUM_COLUMNS + 1) * PADDING)) / NUM_COLUMNS;

        gridView = (GridView) findViewById(R.id.photoGrid);
        gridView.setColumnWidth(viewSize);
        // Grid padding is applied only on Ice Cream Sandwich and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            gridView.setPadding(PADDING, PADDING, PADDING, PADDING);

        gridView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return friendPhotos.length();
            }

            @Override
            public Object getItem(int position) {
                JSONObject object = null;
                try {
                    object = friendPhotos.getJSONObject(position);
                } catch (Exception e) {

                }
                return object;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call builds a new square SmartImageView and ignores convertView, so cells
                // are not recycled and each one starts its own thumbnail download.
                SmartImageView smartImageView = new SmartImageView(FacebookFriendsDetailSherpaActivity.this);
                // apply layout params
                smartImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                smartImageView.setLayoutParams(new AbsListView.LayoutParams(viewSize, viewSize));
                smartImageView.setImageResource(R.drawable.no_image_placeholder);

                // trigger image download
                JSONObject photo = (JSONObject) getItem(position);
                try {
                    // If the position's object or its "src" is missing, the exception is printed
                    // and the cell keeps the placeholder.
                    smartImageView.setImageUrl(photo.getString("src"));
                } catch (Exception e) {
                	e.printStackTrace();
                }
                return smartImageView;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, final int position, long id) {
                final String photoUrl;
                try {
                    // Read before the dialog is shown, so a missing "src_big" only shows a toast
                    // and leaves nothing to close.
                    photoUrl = friendPhotos.getJSONObject(position).getString("src_big");
                } catch (Exception e) {
                    errorMessage(R.string.oops_photo_download_try_different, 0);
                    return;
                }

                showDialog(DIALOG_PHOTO);
                MuzyAsyncHttpClient photoClient = new MuzyAsyncHttpClient(FacebookFriendsDetailSherpaActivity.this);
                // onSuccess and onFailure each end by closing DIALOG_PHOTO, through removeDialog
                // or through errorMessage.
                photoClient.get(photoUrl, new BinaryHttpResponseHandler() {

                    @Override
                    public void onSuccess(final byte[] bytes) {
                        if( bytes != null ) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Decoding and storing run on the UI thread inside this
                                    // Runnable.
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    
                                    SherpaActivity.SherpaResult sherpaResult;
                                    try {
                                        // Utils.storeTmpBitmapToUri stores the bitmap, and the
                                        // returned Uri goes into the result. If it throws, the
                                        // dialog is closed with an error toast and the screen
                                        // stays open.
                                        sherpaResult = new SherpaActivity.SherpaResult(Utils.storeTmpBitmapToUri(getApplicationContext(), bitmap),true);
                                    } catch( Exception e) {
                                        errorMessage(R.string.oops_photo_download_try_different, DIALOG_PHOTO);
                                        return;
                                    }

                                    removeDialog(DIALOG_PHOTO);
                                    
                                    
                                    Intent intent = new Intent();
                                    intent.putExtra("sherpaResult", sherpaResult);
                                    Bundle bundle = new Bundle();
                                    
                                    // "type" marks this screen's state. "position" is the tapped
                                    // index, read back as savedPosition so a restored grid scrolls
                                    // to the same photo.
                                    bundle.putString("type", "facebookFriends");
                                    bundle.putString("friend_name", friendName);
                                    bundle.putString("friend_uid", friendUid);
                                    bundle.putString("friend_photos", friendPhotos.toString());
                                    bundle.putInt("position", position);
                                    
                                    
                                    intent.putExtra("sherpaState", bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                        } else {
                            errorMessage(R.string.oops_photo_download_try_different, DIALOG_PHOTO);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, byte[] content) {
                        errorMessage(R.string.oops_photo_download_try_different, DIALOG_PHOTO);
                    }
                });
            }
        });

        // Only on a fresh start. A failure to parse the saved photos is ignored, leaving the list
        // empty so the check below fetches from the network.
        if(savedInstanceState == null) {
            Bundle sherpaState = getIntent().getBundleExtra("sherpaState");
            if( sherpaState != null ) {
                savedPosition = sherpaState.getInt("position");
                
                // Try to update view. 
                try {
                    updateData(new JSONArray(sherpaState.getString("friend_photos")));
                } catch( Exception e ) {
                   
                }
            }
        }
        
        
        if( friendPhotos.length() < 1 )
            startFetchingFacebookFriend();
    }

    private void updateData(JSONArray photos ) {
        friendPhotos = photos;
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        // Position 0 is already the grid's top, so only positive positions are applied.
        if(savedPosition>0)
            gridView.setSelection(savedPosition);
    }
    
    private void startFetchingFacebookFriend() {
        showDialog(DIALOG_FETCHING);
        
        // No parameters are sent, and only this one response is read; each entry must carry
        // "picture" and "source".
        Request photosRequest = new Request(Session.getActiveSession(), "/" + friendUid + "/photos", null, null, new Request.Callback() {

            @Override
            public void onCompleted(final Response response) {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_FETCHING);
                        
                        if( response.getError() != null ) {
                            errorMessage( R.string.oops_facebook_try_later, 0);
                        }
                        else {
                            try {
                                JSONArray jsonResponse = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
                                JSONArray photos = new JSONArray();
                                for( int i =0; i < jsonResponse.length(); i++ ) {
                                    JSONObject o = jsonResponse.getJSONObject(i);
                                    JSONObject photoObj = new JSONObject();
                                    // A missing "picture" or "source" in any entry throws and
                                    // discards the whole response with a toast.
                                    photoObj.put("src", o.getString("picture"));
                                    photoObj.put("src_big", o.getString("source"));
                                    photos.put(photoObj);
                                }
                                
                                       // If there are no photos found from Graph API we can try to get
                                       // only the profile picture.
                                       if( photos.length() == 0 ) {
                                        // When a successful response holds no photos, one entry
                                        // pointing at the friend's large profile picture serves as
                                        // both thumbnail and full image, so the grid still shows
                                        // one photo.
                                        String profilePictureUrl = "https://graph.facebook.com/" + friendUid + "/picture?type=large";
                                        try { 
                                            JSONObject photoObj = new JSONObject();
                                        photoObj.put("src", profilePictureUrl );
                                        photoObj.put("src_big", profilePictureUrl);
                                        photos.put(photoObj);
                                         } catch ( Exception e ) {
                                        
                                        errorMessage(R.string.oops_facebook_try_later, 0);
                                       }
                                      }
                                
                                // Also scrolls to savedPosition when it is positive.
                                updateData(photos);
                            }
                            catch( Exception e ) {
                                errorMessage(R.string.oops_facebook_try_later, 0);
                            }
                        }
                    }
                   });
            }
        });
        photosRequest.executeAsync();
    }
   
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        
        // Builds the progress dialog for each id this class shows; any other id yields null.
        switch (id) {
            case DIALOG_FETCHING:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.progress_photos_fetching));
                dialog.setIndeterminate(true);
            break;
            case DIALOG_PHOTO:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.progress_photo_downloading));
                dialog.setIndeterminate(true);
            break;
        }
        
        return dialog; 
    }
    
    /**
     * Posted to the UI thread, so any thread may call it. A dialogToClose above 0 is removed
     * first, and 0 closes nothing; the toast then shows at the bottom center, 80 px up.
     */
    private void errorMessage(final int resource, final int dialogToClose ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( dialogToClose > 0 )
                    removeDialog(dialogToClose);
                
                final Toast toast = Toast.makeText(FacebookFriendsDetailSherpaActivity.this, resource, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM, 0,80);
                toast.show();
            }
        });
    }
}
