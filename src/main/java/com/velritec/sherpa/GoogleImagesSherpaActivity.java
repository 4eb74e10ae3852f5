/*
 * Searches Google's AJAX image search service for a typed query, shows the thumbnails in a
 * four-column grid, and when one is tapped downloads the full image into a temporary Uri and
 * returns it as a SherpaActivity.SherpaResult with RESULT_OK. The result also carries a
 * sherpaState bundle with the query, the results JSON and the tapped position. When the activity
 * is launched with that bundle, onCreate restores the grid without searching again. A fresh
 * Searcher is made for each query and requests pages one after another, adding each to one array,
 * and reports the total once through SearcherListener. Screen updates are posted to the UI thread,
 * and failures close the matching progress dialog and show a toast.
 */
package com.velritec.sherpa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.velritec.DeprecatedManager;
import com.velritec.MuzyActivity;
import com.velritec.MuzyAsyncHttpClient;
import com.velritec.R;
import com.velritec.SherpaActivity;
import com.velritec.Utils;
import com.velritec.flurry.FlurryUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GoogleImagesSherpaActivity extends MuzyActivity {

	private static final int DIALOG_SEARCH = 100;
	private static final int DIALOG_PHOTO = 101;
	/**
	 * Used both as the grid's padding and in the width reserved when sizing columns.
	 */
	private static final int PADDING = 10;
	private static final int NUM_COLUMNS = 4;
	private int viewSize;
    private JSONArray results = new JSONArray();
    private EditText searchBox;
    private GridView gridView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_images_sherpa);
        
        // Reserves five paddings across four columns, e.g. a 480 px display gives 430, so viewSize
        // is 107 after integer division.
        int w = DeprecatedManager.getDisplayWidth(this) - 5*PADDING;
        viewSize = w / NUM_COLUMNS;
        
        gridView = (GridView)findViewById(R.id.photoGrid);
        gridView.setColumnWidth(viewSize);
        // Below API 14 no padding is applied, but the width is still reduced.
        if(Build.VERSION.SDK_INT >= 14) {
        	gridView.setPadding(PADDING, PADDING, PADDING, PADDING);
        }
        
        gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return results.length();
			}
			@Override
			public Object getItem(int index) {
				JSONObject o = null;
				try {
					o = results.getJSONObject(index);
				}
				catch (Exception e) { }
				return o;
			}
			@Override
			public long getItemId(int i) {
				return 0;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored, so each cell is a fresh square image view cropped to
				// viewSize and holding the placeholder until its URL loads.
				SmartImageView siv = new SmartImageView(GoogleImagesSherpaActivity.this);
				siv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				siv.setLayoutParams(new AbsListView.LayoutParams(viewSize, viewSize));
		        siv.setImageResource(R.drawable.no_image_placeholder);

				JSONObject image = (JSONObject)getItem(position);
				try {
					// "tbUrl" holds the thumbnail; if it is missing, only the placeholder is
					// shown.
					siv.setImageUrl(image.getString("tbUrl"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return siv;
			}});
        searchBox = (EditText)findViewById(R.id.searchBox);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				FlurryUtil.sendEvent("GooglePhotos:Select");
				// The tap downloads the full-size "url" rather than the thumbnail; if it is
				// missing, a toast is shown and no dialog is opened.
				JSONObject result = (JSONObject)gridView.getItemAtPosition(position);
				String url = null;
				try {
					url = result.getString("url");
				}
				catch (Exception e) {
					errorMessage(R.string.oops_photo_download_try_different, 0);
					return;
				}
				showDialog(DIALOG_PHOTO);
				MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(GoogleImagesSherpaActivity.this);
				client.get(url, new BinaryHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] binaryData) {
				        runOnUiThread(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PHOTO);
							}
				        });
						// With null data the dialog is dismissed, nothing is returned, and the
						// user stays on the grid.
						if(binaryData != null) {
							Uri uri;
							SherpaActivity.SherpaResult result;
							try {
								// Writes the downloaded bytes to temporary storage and wraps the
								// Uri; a failure shows a toast and ends the selection.
								uri = Utils.storeTmpBitmapBytesToUri(getApplicationContext(), binaryData);
								result = new SherpaActivity.SherpaResult(uri, true);
							}
							catch (Exception e) {
								errorMessage(R.string.oops_photo_download_try_different, 0);
								return;
							}
							final SherpaActivity.SherpaResult sherpaResult = result;
					        runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Intent i = new Intent();
									i.putExtra("sherpaResult", sherpaResult);
									Bundle sherpaState = new Bundle();
									sherpaState.putString("type", "googleImages");
									sherpaState.putString("query", searchBox.getText().toString());
									sherpaState.putString("results", results.toString());
									// Saved so a relaunch with this state scrolls the grid back to
									// the tapped image.
									sherpaState.putInt("position", position);
									i.putExtra("sherpaState", sherpaState);
									setResult(RESULT_OK, i);
									finish();
								}
					        });
						}
					}
					@Override
					public void onFailure(Throwable e, byte[] binaryData) {
						errorMessage(R.string.oops_photo_download_try_different, DIALOG_PHOTO);
					}
				});
			}
        });
        
        // Returns false so the grid still scrolls and handles clicks after the keyboard is hidden.
        gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSearchBoxKeyboard();
				return false;
			}
        });
        
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        		// Accepts the IME search action or an Enter key-down; every editor action is
        		// consumed, and an empty query starts nothing.
        		if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
        			String query = view.getText().toString();
        			if(query.length() > 0) {
        				FlurryUtil.sendEvent("GooglePhotos:Search");
        				searchFor(query);
        			}
        		}
        		return true;
        	}
        });
        
        if(savedInstanceState == null) {
        	Bundle sherpaState = getIntent().getBundleExtra("sherpaState");
			if(sherpaState != null) {
				// The restored query is already filled in, so the keyboard stays hidden.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				searchBox.setText(sherpaState.getString("query"));
				searchBox.setSelection(searchBox.getText().length());
				try {
					// If the saved results fail to parse, the query is still shown but the grid
					// stays empty.
					this.results = new JSONArray(sherpaState.getString("results"));
		        	gridView.setSelection(sherpaState.getInt("position"));
				}
				catch (Exception e) {
				}
			}
        }
    }
	
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_SEARCH:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.progress_searching));
            ((ProgressDialog)dialog).setIndeterminate(true);
            break;
        case DIALOG_PHOTO:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.progress_photo_downloading));
            ((ProgressDialog)dialog).setIndeterminate(true);
            break;
        }
        return dialog;
    }

	/**
	 * Opens the search dialog, empties the grid, and hands the query to a new Searcher whose
	 * callbacks fill the grid or show an error.
	 */
	private void searchFor(String query) {
		showDialog(DIALOG_SEARCH);
		
		// reset results to start new search
		this.results = new JSONArray();
		((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
		
		Searcher searcher = new Searcher(this, new SearcherListener() {
			@Override
			public void onFinished(final JSONArray results) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_SEARCH);
						// Replaces the grid data with every page the Searcher gathered.
						GoogleImagesSherpaActivity.this.results = results;
						((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
						hideSearchBoxKeyboard();
					}
				});
			}
			@Override
			public void onError() {
				// Closes the search dialog and shows a toast, leaving the grid empty because it
				// was cleared before searching.
				errorMessage(R.string.oops_google_search, DIALOG_SEARCH);
			}
		});
		searcher.search(query);
	}
	
	private void errorMessage(final int message, final int dialog) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(dialog > 0) {
					removeDialog(dialog);
				}
        		Toast toast = Toast.makeText(GoogleImagesSherpaActivity.this, message, Toast.LENGTH_LONG);
			    toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 80);
        		toast.show();				
			}
		});
	}
	
	private void hideSearchBoxKeyboard() {
		searchBox.clearFocus();
		InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}
	
	/**
	 * Holds one query's paging state; search() calls itself for each next page, so page and
	 * searchResults carry over between requests.
	 */
	class Searcher {
		
		private static final int RESULTS_PER_PAGE = 8;
		private static final int MAX_PAGES = 8;
		private int page;
		private Context context;
		private JSONArray searchResults;
		private SearcherListener listener;
		
		public Searcher(Context context, SearcherListener listener) {
			this.context = context;
			this.listener = listener;
			searchResults = new JSONArray();
			page = 0;
		}
		
		public void search(final String query) {
			MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(context);
			RequestParams params = new RequestParams();
			params.put("v", "1.0");
			params.put("rsz", Integer.toString(RESULTS_PER_PAGE));
			// The start offset in results, e.g. page 2 gives start 16.
			params.put("start", Integer.toString(page * RESULTS_PER_PAGE));
			params.put("q", query);
			client.get("https://ajax.googleapis.com/ajax/services/search/images", params, new AsyncHttpResponseHandler() {
				@Override
			    public void onSuccess(String responseBody) {
					try {
						JSONTokener tokener = new JSONTokener(responseBody);
						JSONObject res = (JSONObject)tokener.nextValue();
						JSONObject responseData = res.getJSONObject("responseData");
						// A missing or non-object responseData throws JSONException, which is
						// reported through onError.
						if(responseData != null) {
							// append results
							JSONArray newResults = responseData.getJSONArray("results");
							for(int i=0; i<newResults.length(); i++) {
								searchResults.put(newResults.get(i));
							}
							
							// page now counts the pages fetched, and it decides whether another
							// request is made.
							page++;
							// An empty page ends paging at once and finishes with whatever has
							// been gathered.
							if(newResults.length() != 0) {
								// The service's page count taken from cursor.pages, e.g. 5 pages
								// means requests at pages 0 to 4, giving up to 40 results;
								// MAX_PAGES caps the total at 64.
								int totalPages = responseData.getJSONObject("cursor").getJSONArray("pages").length();
								if(page < totalPages && page < MAX_PAGES) {
									// Load next page
									search(query);
									return;
								}
							}
							listener.onFinished(searchResults);
						}
						else {
							listener.onError();
						}
					}
					catch (JSONException e) {
						listener.onError();
					}
				}
				@Override
			    public void onFailure(Throwable e, String content) {
					listener.onError();
				}
			});
		}
		
	}
	
	/**
	 * Searcher uses these callbacks to deliver the gathered results or a failure; the activity's
	 * implementation posts its screen work through runOnUiThread.
	 */
	interface SearcherListener {
		public void onFinished(JSONArray results);
		public void onError();
	}
	
}
