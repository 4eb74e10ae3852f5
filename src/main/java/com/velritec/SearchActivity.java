package com.velritec;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.velritec.flurry.FlurryUtil;
import com.velritec.search.SearchAdapter;
import com.velritec.search.SearchListEntry;
import com.velritec.search.SearchListEntryPerson;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends MuzyActivity {
	private SearchAdapter searchAdapter;
	private EditText searchBox;
	private ProgressBar spinner;
	private ImageView searchIcon;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		searchBox = (EditText)findViewById(R.id.searchBox);
		spinner = (ProgressBar)findViewById(R.id.spinner);
		searchIcon = (ImageView)findViewById(R.id.searchIcon);
		listView = (ListView)findViewById(R.id.listView);

		searchAdapter = new SearchAdapter(this);
		
		// Fetch the people you follow on first start; otherwise restore the saved state.
		if (savedInstanceState == null) {
			fetchFollowing();
		} else {
			searchBox.setText(savedInstanceState.getString("search_word"));
			// Each list is restored on its own. Following that was never saved (its fetch was
			// still running) is fetched again; search results that were never saved stay empty.
			try {
				searchAdapter.setFollowing(new JSONArray(savedInstanceState
						.getString("following")));
			} catch (Exception e) {
				fetchFollowing();
			}
			try {
				searchAdapter
						.setSearchResults(new JSONArray(savedInstanceState
								.getString("search_results")));
			} catch (Exception e) {
				// Ignore this.
			}
		}
		
		listView.setAdapter(searchAdapter);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {};
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Starting a touch scroll hides the keyboard.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
				}
			}
		});
		
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit passes the word to the adapter. A server search only starts from the
				// editor action below.
				searchAdapter.setSearchWord(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		
		});
		
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Some keyboards send ENTER instead of IME_ACTION_SEARCH, and event may be null
				// for IME actions.
				if(actionId == EditorInfo.IME_ACTION_SEARCH ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					String query = view.getText().toString();
					// An empty query sends nothing.
					if(query.length() > 0) {
                        FlurryUtil.sendEvent("SearchForPeople:Search");
						fetchSearchQuery(query);
                        // In landscape the keyboard is hidden after searching. In portrait it
                        // stays open.
                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
                            imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                        }
					}
				}
				// Returning true consumes every editor action, including ones that are not
				// searches.
				return true;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FlurryUtil.sendEvent("SearchForPeople:Select");
				SearchListEntry item = (SearchListEntry)searchAdapter.getItem(position);
				// Only person rows open a blog page. Other row types are ignored.
				if (item.getViewType() == SearchListEntry.VIEW_TYPE_PERSON) {
					SearchListEntryPerson person = (SearchListEntryPerson)item;
					Bundle bundle = new Bundle();
					bundle.putString("url", "https://photoshare.example/mobile_app/blog/" + person.id);
	            	bundle.putString("name", person.username);
	                Intent blogIntent = new Intent(SearchActivity.this, InternalLinkActivity.class);
	                blogIntent.putExtra("params", bundle);
	                startActivity(blogIntent);
				}
			}
		});
	}
	
    @Override
    protected void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("search_word", searchBox.getText().toString());
    	// Lists that were never loaded are not saved, and onCreate then skips restoring them.
    	if (searchAdapter.storedFollowing != null) {
    		outState.putString("following", searchAdapter.storedFollowing.toString());
    	}
    	if (searchAdapter.storedSearchResults != null) {
    		outState.putString("search_results", searchAdapter.storedSearchResults.toString());
    	}
    }
	private void showSpinner() {
		spinner.setVisibility(View.VISIBLE);
		searchIcon.setVisibility(View.GONE);
	}
	
	private void hideSpinner() {
		spinner.setVisibility(View.GONE);
		searchIcon.setVisibility(View.VISIBLE);
	}
	
	private void fetchFollowing() {
		String url = "https://photoshare.example/mobile_app/following";
		startFetchingUrl(url, R.string.table_section_people_added);
	}
	
	private void fetchSearchQuery(String query) {
		if (query == null || query.length() < 1) {
			return;
		}
		String url = "https://photoshare.example/mobile_app/search?query=";
		try {
			// For example, "a b" becomes "a+b". If encoding fails, the search is dropped silently.
			url += URLEncoder.encode(query, "utf-8");
		} catch (Exception e) {
			return;
		}
		startFetchingUrl(url, R.string.table_section_search_results);
	}
	
	/**
	 * titleResource also decides which adapter list receives the results. Every path below hides
	 * the spinner.
	 */
	private void startFetchingUrl(String url, final int titleResource) {
		showSpinner();
		MuzyAsyncHttpClient client = new MuzyAsyncHttpClient(this);
		client.get(url, new JsonHttpResponseHandler() {
			@Override
            public void onSuccess(JSONObject response) {
				JSONArray users;
				try {
				    users = response.getJSONArray("users");
				} catch (JSONException e) {
					hideSpinner();
				    return;
				}
		        if (titleResource == R.string.table_section_people_added) {
		        	searchAdapter.setFollowing(users);
		        } else {
		        	searchAdapter.setSearchResults(users);
		        }
		        hideSpinner();
            }
            
            @Override
            public void onFailure(Throwable error, String content) {
            	hideSpinner();
                Toast.makeText(SearchActivity.this, R.string.oops_try_later, Toast.LENGTH_SHORT).show();
            }
        });
	}
}
