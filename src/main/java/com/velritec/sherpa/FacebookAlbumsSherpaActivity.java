/*
 * Lists the signed-in user's Facebook albums and opens a chosen one in
 * FacebookAlbumsDetailSherpaActivity for a result. onCreate builds the list adapter and listeners.
 * It then either restores albums from a "sherpaState" intent extra and reopens the album named
 * there, or fetches the first page from the Graph "/me/albums" edge. The adapter reads the shared
 * facebookAlbums array and cursorToNextPage; the first fetch replaces them through updateData, and
 * fetches triggered by scrolling append through appendData, with loadingMoreData allowing one such
 * request at a time. When the detail screen returns RESULT_OK, the album list and cursor are added
 * to its state bundle and the result is passed upward.
 */
package com.velritec.sherpa;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.loopj.android.image.SmartImageView;
import com.velritec.MuzyActivity;
import com.velritec.R;
import com.velritec.flurry.FlurryUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumsSherpaActivity extends MuzyActivity {
	private static final String LOG_TAG = FacebookAlbumsSherpaActivity.class.getSimpleName();
	/**
	 * Dialog id for the first-fetch progress dialog. It shares the value 100 with
	 * ACTION_SHOW_FACEBOOK_ALBUM, but the two never meet, since one is a dialog id and the other
	 * an activity request code.
	 */
	private static final int DIALOG_FETCHING = 100;
	private static final int ACTION_SHOW_FACEBOOK_ALBUM = 100;
	
	private ListView listView;
	/**
	 * Album rows as built by the fetch callbacks, each holding "name", "cover_src", "size" and
	 * "id". Starts empty so getCount and the restore check work before any data arrives.
	 */
	private JSONArray facebookAlbums = new JSONArray();
	/**
	 * Graph "after" cursor for the next page, or null when the last response had no next page.
	 * getCount and fetchMoreDataIfAvailable both treat only null as "no more pages", so a non-null
	 * value, even empty, counts as more.
	 */
	private String cursorToNextPage = null;
	/**
	 * Set when a next-page request is sent and cleared on the UI thread when it completes, so
	 * repeated end-of-scroll callbacks don't send duplicate requests for the same cursor.
	 */
	private boolean loadingMoreData = false;
	
	/**
	 * Shared by every album cover view; set once in onCreate to a 40 dp square.
	 */
	public ViewGroup.LayoutParams avatarLayoutParams;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_photo_albums_sherpa);
	    
	
	    DisplayMetrics metrics = new DisplayMetrics(); 
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // Converts 40 dp to pixels: density 2.0 gives 80 px, and the int cast truncates any
	    // fraction.
	    int size = (int) (40.0f * metrics.density);

	    avatarLayoutParams = new ViewGroup.LayoutParams(size,size);
	
	    listView = (ListView) findViewById(R.id.albumsList);
	    listView.setAdapter(new BaseAdapter() {
	
	        @Override
	        public int getCount() {
	            // The extra trailing row is the load-more cell. It appears only when albums are
	            // loaded and a next-page cursor exists, which is the same test
	            // fetchMoreDataIfAvailable uses.
	            int count = facebookAlbums.length();
	            if( count == 0 || cursorToNextPage == null )
	                return count;
	            else 
	                return count + 1;
	        }
	        // Types 0 and 1, with a view type count of 2, make the ListView recycle album rows and
	        // the load-more row separately, so getView always receives a convertView inflated from
	        // the matching layout.
	        @Override
	        public int getItemViewType(int position) {
	            if( containsLoadMoreCellInIndex(position) ) 
	                return 1;
	            else
	                return 0;
	        }
	        @Override
	        public int getViewTypeCount() {
	            return 2;
	        }
	       
	        
	        @Override
	        public Object getItem(int position) {
	            // For the load-more position getJSONObject throws, and the swallowed exception
	            // leaves null as the result.
	            JSONObject object = null;
	            try {
	                object = facebookAlbums.getJSONObject(position);
	            }
	            catch( Exception e ) {
	                
	            }
	            return object;
	        }
	
	        @Override
	        public long getItemId(int position) {
	            return position;
	        }
	
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            if( containsLoadMoreCellInIndex(position) ) {
	                // The load-more row has no data to bind, so a recycled view is returned as is.
	                convertView = convertView == null ?  getLayoutInflater().inflate(R.layout.facebook_albums_sherpa_load_more_row, null)
	                            : convertView;
	            }
	            else {
	                if( convertView == null ) {
	                    convertView = getLayoutInflater().inflate(R.layout.facebook_albums_sherpa_row, null);
	                }
	                
	                // The row's root must be a LinearLayout. The cover is a SmartImageView created
	                // anew on each bind and found again by its tag when the row is recycled;
	                // removing the old one before adding the new one at index 0 keeps a recycled
	                // row to a single cover image, placed first.
	                SmartImageView smartImageView = (SmartImageView) convertView.findViewWithTag("smartImageView");
	                if(smartImageView != null) {
	                    // We remove from the cell existing placeholder.
	                       ((LinearLayout) convertView).removeView(smartImageView);
	                }
	
	                // create a new ImageView
	                smartImageView = new SmartImageView(FacebookAlbumsSherpaActivity.this);
	                // apply layout params
	                smartImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	                // The placeholder stays until setImageUrl below finishes; albums without
	                // "cover_src" keep it.
	                smartImageView.setImageResource(R.drawable.no_image_placeholder);
	                smartImageView.setTag("smartImageView");
	                smartImageView.setLayoutParams(avatarLayoutParams);
	
	                // add the view to the hierarchy
	                ((LinearLayout) convertView).addView(smartImageView,0);
	
	                // trigger image download
	                
	                TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
	                // Always an album index here, since the load-more index was handled above, so
	                // getItem returns an object.
	                JSONObject photoAlbum = (JSONObject) getItem(position);
	                	              
	                try {
	                    if( photoAlbum.has("cover_src") ) {
	                    	smartImageView.setImageUrl(photoAlbum.getString("cover_src"));
	                    }
	                        
	                       // "size" is stored as an int by the fetch callbacks; getString returns
	                       // it as text and Integer.valueOf turns it back, giving labels such as
	                       // "Holidays (42)". A missing field ends in the empty catch, leaving the
	                       // name text as the recycled row had it.
	                       String name = photoAlbum.getString("name");
	                       int size = Integer.valueOf(photoAlbum.getString("size"));
	                       nameTextView.setText( name + " (" + size + ")");
		                 }
		                 catch( Exception e ) {
		            }
	            }
	
	
	            
	            return convertView;
	        }
	    });
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	        @Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
	            // Sent before the load-more check, so the event fires for taps on the load-more
	            // row too, which are otherwise ignored.
	            FlurryUtil.sendEvent("FacebookAlbums:Select");
	            
	            if( !containsLoadMoreCellInIndex(index) ) {
		            JSONObject photoAlbum = (JSONObject) listView.getItemAtPosition(index);
		            try {
		                // The null third argument opens the album with no saved detail state.
		                openFacebookAlbum(photoAlbum.getString("name"), photoAlbum.getString("id"), null);
		            }
		            catch( Exception e ) {
		                errorMessage(R.string.oops_facebook_album_try_later,0);
		            }
	            }
	        }
	    });
	    
	    // The scroll callback only asks for more data; fetchMoreDataIfAvailable decides whether a
	    // request is actually sent.
	    listView.setOnScrollListener(new ListViewScrollAnalyzer() {
	        @Override
	        public void onScrollToEnd() {
	            fetchMoreDataIfAvailable();
	        }
	    });
	    
	    // Here we load the previuos state if it exists.
	    if( savedInstanceState == null ) {
	        // Runs only on a fresh start, not a recreation. A "sherpaState" bundle from an earlier
	        // pick restores the list and cursor, then the same album is reopened with that bundle
	        // so the detail screen can restore itself too. The album is reopened even when parsing
	        // the saved albums fails.
	        Bundle sherpaState = getIntent().getBundleExtra("sherpaState");
	        
	        if( sherpaState != null) {
	            try {
	                String nextPageCursor = sherpaState.getString("next_page_cursor");
	                updateData(new JSONArray(sherpaState.getString("facebook_albums")), nextPageCursor);	                
	            }
	            catch(Exception e ) {
	                errorMessage(R.string.oops_facebook_album_try_later,0);
	            }
	            
	            openFacebookAlbum( sherpaState.getString("album_name"), sherpaState.getString("album_aid"), sherpaState );
	        }
	 
	    }
	    
	    // If there are no albums loaded, we try to download them from facebook.
	    if( facebookAlbums.length()< 1 )
	        startFetchingFacebookAlbums();
	}

	/**
	 * True for the position just past the last album, such as position 25 when 25 albums fill 0 to
	 * 24. getCount only includes that position when a cursor exists.
	 */
	private boolean containsLoadMoreCellInIndex(int index) {
	    return facebookAlbums.length() == index;
	}

	private void openFacebookAlbum(String albumName, String albumAid, Bundle sherpaState) {
	    Intent intent = new Intent(this, FacebookAlbumsDetailSherpaActivity.class);
	    intent.putExtra("album_name", albumName);
	    intent.putExtra("album_aid", albumAid);
	    intent.putExtra("sherpaState", sherpaState);
	    // The result comes back in onActivityResult under ACTION_SHOW_FACEBOOK_ALBUM.
	    startActivityForResult(intent, ACTION_SHOW_FACEBOOK_ALBUM);
	}


	/**
	 * Replaces the list and cursor together and redraws; used for the first page and for restored
	 * state.
	 */
	private void updateData( JSONArray jsonArray, String nextPageCursor ) {
	    facebookAlbums = jsonArray;
	    cursorToNextPage = nextPageCursor;
	    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}
	
    private void appendData( JSONArray jsonArray, String nextPageCursor ) {
        if( facebookAlbums == null ) {
            facebookAlbums = new JSONArray();
        }   
        // The cursor is updated before the append, so it advances even if copying the new rows
        // throws.
        cursorToNextPage = nextPageCursor;
        
        try { 			
			appendJSONArrays(facebookAlbums,jsonArray);
	    } catch (JSONException e) {
			e.printStackTrace();
		}
        
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }
    
	/**
	 * Copies each element of newData onto the end of original in order, changing original in
	 * place.
	 */
	private void appendJSONArrays(JSONArray original,JSONArray newData) throws JSONException {
		for (int i=0; i<newData.length(); i++) {
			  original.put(newData.get(i));
			}
	}
   

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
	        case ACTION_SHOW_FACEBOOK_ALBUM:
	            if( resultCode == RESULT_OK ) {
	                // The detail screen's state bundle is expected in data. The album list and
	                // cursor are written into it so a later launch with this bundle rebuilds this
	                // list without a fetch, and the whole result is forwarded to this activity's
	                // caller. Other result codes leave this screen open.
	                Bundle sherpaState = data.getBundleExtra("sherpaState");
	                sherpaState.putString("facebook_albums", facebookAlbums.toString());
	                sherpaState.putString("next_page_cursor", cursorToNextPage);
	                
	                setResult( RESULT_OK, data );
	                finish();
	            }
	        break;
	    }
	}
	
	private void startFetchingFacebookAlbums() {
	    // Shown only for the first page. removeDialog in the callback discards it, so
	    // onCreateDialog builds a fresh one next time.
	    showDialog(DIALOG_FETCHING);
	    
	    Bundle params = new Bundle();
        params.putString("fields", "name,count,picture");
        
        // The Graph callback posts its work to the UI thread because it touches dialogs, the
        // adapter and toasts.
        Request albumsRequest = new Request(Session.getActiveSession(), "/me/albums", params, null, new Request.Callback() {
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
                            	
                                JSONObject json = response.getGraphObject().getInnerJSONObject();
                                JSONArray jsonResponse = json.getJSONArray("data");
                                JSONArray albumsResults = new JSONArray();
                                
                                for( int i =0; i < jsonResponse.length(); i++ ) {
                                    // Each Graph album is reduced to the four keys the adapter and
                                    // click handler read. A missing name, id or picture URL throws
                                    // and sends the whole page to the catch; a missing count
                                    // becomes 0 through optInt.
                                    JSONObject o = jsonResponse.getJSONObject(i);
                                	JSONObject album = new JSONObject();
                                    album.put("name", o.getString("name") );
                                    album.put("cover_src", o.getJSONObject("picture").getJSONObject("data").getString("url") );
                                    album.put("size", o.optInt("count"));
                                    album.put("id", o.getString("id"));
                                    albumsResults.put(album);
                                }
                                
                                // If pagination exists we will load more data.
                                String nextPage = null;
                                // A response without a "paging" object also throws here. When
                                // "next" is present the "after" cursor is kept, with optString
                                // giving "" if it is absent; otherwise nextPage stays null and no
                                // load-more row is shown.
                                if( json.getJSONObject("paging").has ( "next" ) ) {
                                	nextPage = json.getJSONObject("paging").getJSONObject("cursors").optString("after");
                                    
                                }
                                
                                updateData(albumsResults, nextPage);
                            }
                            catch( Exception e ) {
                                errorMessage(R.string.oops_facebook_try_later, 0);
                            }
                        }
                    }
                });
            }
            
            
        });
        albumsRequest.executeAsync();
	}
	
	private void startFetchingMoreData(String cursor) {
	    Bundle params = new Bundle();
	    params.putString("fields", "name,count,picture");
	    params.putString("after", cursor);
        // Set before the request is sent, so fetchMoreDataIfAvailable won't start another for the
        // same cursor meanwhile.
        loadingMoreData = true;
        
        
        Request albumsRequest = new Request(Session.getActiveSession(), "/me/albums", params, null, new Request.Callback() {
            @Override
            public void onCompleted(final Response response) {
                runOnUiThread( new Runnable(){
                    @Override
                    public void run() {
                        // Cleared whatever the outcome, so a failed page can be retried on the
                        // next scroll to the end.
                        loadingMoreData = false;
                        
                        if( response.getError() != null ) {
                            errorMessage(R.string.oops_facebook_try_later, 0);
                        }
                        else {
                            try {
                                JSONObject json = response.getGraphObject().getInnerJSONObject();
                                JSONArray jsonResponse = json.getJSONArray("data");
                                JSONArray albumsResults = new JSONArray();
                               
                                // Same mapping and paging rules as the first fetch, except that
                                // rows are appended and no progress dialog is involved.
                                for( int i =0; i < jsonResponse.length(); i++ ) {
                                    JSONObject o = jsonResponse.getJSONObject(i);
                                	JSONObject album = new JSONObject();
                                    album.put("name", o.getString("name") );
                                    album.put("cover_src", o.getJSONObject("picture").getJSONObject("data").getString("url") );
                                    album.put("size", o.optInt("count"));
                                    album.put("id", o.getString("id"));
                                    albumsResults.put(album);
                                }
                                
                                // If pagination exists we will load more data.
                                String nextPage = null;
                                if( json.getJSONObject("paging").has ( "next" ) ) {
                                	nextPage = json.getJSONObject("paging").getJSONObject("cursors").optString("after");
                                    
                                }
                                
                                appendData(albumsResults, nextPage);
                            }
                            catch( Exception e ) {
                                errorMessage(R.string.oops_facebook_try_later, 0);
                            }
                        }
                    }
                });
            }
        });
        
        albumsRequest.executeAsync();
	}
	
	    /**
	     * Sends a next-page request only when albums are loaded, a cursor exists (the test
	     * getCount uses for the load-more row) and no page request is pending.
	     */
	    private void fetchMoreDataIfAvailable() {
        int count = facebookAlbums.length();
        if(     ! (count == 0 || cursorToNextPage == null)
                && ! loadingMoreData )
            startFetchingMoreData(cursorToNextPage);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        
        // Only DIALOG_FETCHING is built here; any other id yields null.
        switch (id) {
            case DIALOG_FETCHING:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.progress_albums_fetching));
                dialog.setIndeterminate(true);
            break;
        }
        
        return dialog; 
    }
    
    /**
     * Can be called from any thread, since the toast is posted to the UI thread. A dialogToClose
     * above 0 is removed first, and 0 means there is no dialog to close. The toast sits at the
     * bottom center, 80 px up.
     */
    private void errorMessage( final int resource, final int dialogToClose ) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( dialogToClose > 0 )
                    removeDialog(dialogToClose);
                
                
                final Toast toast = Toast.makeText(FacebookAlbumsSherpaActivity.this, resource, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM, 0,80);
                toast.show();
            }
        } );
    }
}
