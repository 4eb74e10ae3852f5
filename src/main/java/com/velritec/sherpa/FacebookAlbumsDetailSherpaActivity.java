/*
 * Shows the photos of one Facebook album as a grid of rows of four and returns the photo the user
 * taps to the caller. onCreate sizes the cells, wires the adapter and scroll listener, then either
 * restores the list handed over in the "sherpaState" extra or requests the first page of 24 from
 * the Graph API. Scrolling to the end requests the next page with the stored "after" cursor and
 * appends it. A tap downloads the full "source" image, stores it as a temporary bitmap, and
 * finishes with a SherpaResult plus a state bundle that lets a later launch reopen at the same
 * list and row. albumPhotos, cursorToNextPage, loadingMoreData and savedPosition are the state
 * these steps share.
 */
package com.velritec.sherpa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.LinearLayout;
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
import com.velritec.flurry.FlurryUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumsDetailSherpaActivity extends MuzyActivity {

	/**
	 * Dialog ids go through showDialog and removeDialog and are built in onCreateDialog.
	 * errorMessage treats any id above 0 as a dialog to close, so 0 means "none".
	 */
	private static final int DIALOG_FETCHING = 100;
	private static final int DIALOG_PHOTO = 101;
	private static final int PADDING = 10;
	private static final int NUM_COLUMNS = 4;
	private GridView gridView;
	/**
	 * Flat list of photo objects, each read for "picture" (thumbnail) and "source" (full image).
	 * Grid row r shows indexes r*4 to r*4+3.
	 */
	private JSONArray albumPhotos = new JSONArray();
	private int viewWidth;
	private int cellSize;
	/**
	 * Null means no further page. Non-null also makes the adapter add a load-more row.
	 */
	private String cursorToNextPage = null;
	/**
	 * Set while a next-page request is in flight, so repeated end-of-scroll events start only one
	 * request.
	 */
	private boolean loadingMoreData = false;
	/**
	 * Row index, not photo index; updateData or appendData applies it once.
	 */
	private int savedPosition = 0;
	private String aid = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_albums_detail_sherpa);
		final String name = getIntent().getStringExtra("album_name");
		aid = getIntent().getStringExtra("album_aid");

		setTitle(name);

		int displayWidth = DeprecatedManager.getDisplayWidth(this);
		// With a 720-pixel display: cellSize = (720 - 10*5) / 4 = 167 and viewWidth = 700. The
		// column width is the whole viewWidth, so the grid has one column and each item is a row
		// of four cells.
		cellSize = (displayWidth - PADDING * (NUM_COLUMNS + 1)) / NUM_COLUMNS;
		viewWidth = displayWidth - PADDING * 2;
		gridView = (GridView) findViewById(R.id.photoGrid);
		gridView.setColumnWidth(viewWidth);
		if (Build.VERSION.SDK_INT >= 14) {
			gridView.setPadding(PADDING, PADDING, PADDING, PADDING);
		}

		CustomAdapter adapter = new CustomAdapter();
		adapter.mListener = new CustomAdapterListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position) {
				FlurryUtil.sendEvent("FacebookAlbumPhotos:Select");
				String photoUrl = "";
				// No dialog is open yet at this point, so the error passes 0.
				try {
					photoUrl = albumPhotos.getJSONObject(position).getString(
							"source");
				} catch (Exception e) {
					errorMessage(R.string.oops_photo_download_try_different, 0);
					return;
				}

				showDialog(DIALOG_PHOTO);
				MuzyAsyncHttpClient photoClient = new MuzyAsyncHttpClient(FacebookAlbumsDetailSherpaActivity.this);
				photoClient.get(photoUrl, new BinaryHttpResponseHandler() {
							@Override
							public void onSuccess(final byte[] bytes) {
								if (bytes != null) {
									runOnUiThread(new Runnable() {
										public void run() {
											removeDialog(DIALOG_PHOTO);

											// Exceptions from storing the bitmap land in the
											// catch. The dialog is already removed, so that catch
											// passes 0.
											Bitmap bitmap = BitmapFactory
													.decodeByteArray(bytes, 0,
															bytes.length);

											SherpaActivity.SherpaResult sherpaResult;
											try {
												sherpaResult = new SherpaActivity.SherpaResult(
														Utils.storeTmpBitmapToUri(getApplicationContext(),
																				bitmap),
														true);
											} catch (Exception e) {
												errorMessage(R.string.oops_photo_download_try_different, 0);
												return;
											}
											Intent intent = new Intent();
											intent.putExtra("sherpaResult",
													sherpaResult);

											// The bundle keys match what onCreate reads back from
											// "sherpaState", so the caller can hand the bundle
											// back to restore the list, cursor and position.
											Bundle bundle = new Bundle();
											bundle.putString("type",
													"facebookAlbums");
											bundle.putString("album_name", name);
											bundle.putString("album_aid", aid);
											bundle.putString("album_photos",
													albumPhotos.toString());
											bundle.putString(
													"next_page_cursor_2",
													cursorToNextPage);
											// This is a photo index; onCreate divides it by
											// NUM_COLUMNS to get the row.
											bundle.putInt("position", position);
											intent.putExtra("sherpaState",
													bundle);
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

			// Tapping the load-more row calls this; more pages arrive through onScrollToEnd below.
			@Override
			public void onLoadMoreClick() {
			}
		};
		gridView.setAdapter(adapter);

		gridView.setOnScrollListener(new ListViewScrollAnalyzer() {

			@Override
			public void onScrollToEnd() {
				// fetchMoreDataIfAvailable decides whether a request is actually made.
				fetchMoreDataIfAvailable();
			}
		});

		// Restore the state handed over by the caller
		if (savedInstanceState == null) {
			// This runs only on a fresh start. After recreation the fields start empty, so the
			// check at the end fetches the first page again.
			Bundle bundle = getIntent().getBundleExtra("sherpaState");
			if (bundle != null) {
				// The grid shows rows of NUM_COLUMNS photos, and "position" is a photo index.
				savedPosition = bundle.getInt("position") / NUM_COLUMNS;
				String nextPageCursor;
				try {
					nextPageCursor = bundle.getString("next_page_cursor_2");
					JSONArray jsonArray = new JSONArray(
							bundle.getString("album_photos"));
					updateData(jsonArray, nextPageCursor);
				} catch (Exception e) {
					// A parse failure leaves albumPhotos empty, so the fetch below loads the first
					// page.
					errorMessage(R.string.oops_facebook_try_later, 0);
				}
			}
		}

		if (albumPhotos.length() < 1) {
			startFetchingFacebookAlbum(aid);
		}
	}

	private void updateData(JSONArray jsonArray, String nextPageCursor) {
		// Replaces the list and cursor entirely; this is used for the first page and for restored
		// state.
		albumPhotos = jsonArray;
		cursorToNextPage = nextPageCursor;
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
		// savedPosition is applied once, at the first data change, so later pages keep the user's scrolling.
		if (savedPosition > 0) {
			gridView.setSelection(savedPosition);
			savedPosition = 0;
		}
	}

	private void appendData(JSONArray data, String nextPageCursor) {
		if (albumPhotos == null) {
			albumPhotos = new JSONArray();
		}
		cursorToNextPage = nextPageCursor;
		try {
			// Appends into the existing array, so earlier photo indexes and cell tags stay valid.
			// A JSONException stops the copy partway, and the adapter is still notified.
			appendJSONArrays(albumPhotos, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
		if (savedPosition > 0) {
			gridView.setSelection(savedPosition);
			savedPosition = 0;
		}
	}

	private void appendJSONArrays(JSONArray original, JSONArray newData)
			throws JSONException {
		// Mutates original in place, in newData's order.
		for (int i = 0; i < newData.length(); i++) {
			original.put(newData.get(i));
		}
	}

	private void startFetchingFacebookAlbum(String aid) {
		showDialog(DIALOG_FETCHING);
		Bundle params = new Bundle();
		// Only thumbnail and full-image URLs are requested, 24 per page, which fills 6 rows of
		// four.
		params.putString("fields", "picture,source");
		params.putString("limit", "24");
		Request photosRequest = new Request(Session.getActiveSession(), aid
				+ "/photos", params, null, new Request.Callback() {
			@Override
			public void onCompleted(final Response response) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The progress dialog closes before the response is checked, so it closes
						// on errors too.
						removeDialog(DIALOG_FETCHING);
						if (response.getError() != null) {
							errorMessage(R.string.oops_facebook_try_later, 0);
						} else {
							try {
								JSONObject json = response.getGraphObject()
										.getInnerJSONObject();

								JSONArray data = json.getJSONArray("data");

								String nextPage = null;
								// The cursor is kept only when paging has "next". optString gives
								// "" if "after" is absent, and startFetchingMoreData treats blank
								// as no further page.
								if (json.getJSONObject("paging").has("next")) {
									nextPage = json.getJSONObject("paging")
											.getJSONObject("cursors")
											.optString("after");
								}
								updateData(data, nextPage);
							} catch (Exception e) {
								errorMessage(
										R.string.oops_photo_download_try_different,
										0);
							}
						}
					}
				});
			}
		});
		photosRequest.executeAsync();
	}

	private void startFetchingMoreData(String aid, String cursor) {
		// This checks the field, not the cursor parameter. A blank cursor returns without setting
		// loadingMoreData.
		if (cursorToNextPage == null || cursorToNextPage.trim().equals("")) {
			return;
		}
		loadingMoreData = true;
		Bundle params = new Bundle();
		params.putString("fields", "picture,source");
		params.putString("after", cursor);
		params.putString("limit", "24");
		Request photosRequest = new Request(Session.getActiveSession(), aid
				+ "/photos", params, null, new Request.Callback() {
			@Override
			public void onCompleted(final Response response) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Cleared whatever the outcome, so after an error the next scroll to the
						// end tries again. No dialog is shown for later pages, so errors pass 0.
						loadingMoreData = false;
						if (response.getError() != null) {
							errorMessage(R.string.oops_facebook_try_later, 0);
						} else {
							try {
								JSONObject json = response.getGraphObject()
										.getInnerJSONObject();

								JSONArray data = json.getJSONArray("data");

								String nextPage = null;
								if (json.getJSONObject("paging").has("next")) {
									nextPage = json.getJSONObject("paging")
											.getJSONObject("cursors")
											.optString("after");
								}

								appendData(data, nextPage);
							} catch (Exception e) {
								errorMessage(
										R.string.oops_photo_download_try_different,
										0);
							}
						}
					}

				});
			}
		});
		photosRequest.executeAsync();
	}

	private void fetchMoreDataIfAvailable() {
		int count = albumPhotos.length();
		// Skip when the first page has not arrived yet, there is no further page, or a page is
		// already loading.
		if (count == 0 || cursorToNextPage == null || loadingMoreData) {
			return;
		}
		startFetchingMoreData(aid, cursorToNextPage);

	}

	/**
	 * Dialogを作成
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		// Any other id returns null.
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

	private void errorMessage(final int resource, final int dialogToClose) {
		// Posted to the UI thread so HTTP and Graph callbacks can call it directly.
		runOnUiThread(new Runnable() {
			public void run() {
				if (dialogToClose > 0) {
					removeDialog(dialogToClose);
				}
				// エラーメッセージ
				Toast toast = Toast.makeText(
						FacebookAlbumsDetailSherpaActivity.this, resource,
						Toast.LENGTH_LONG);
				// The toast shows at the bottom centre, lifted 80 pixels.
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 80);
				toast.show();
			}
		});
	}

	/**
	 * アダプタクラス：Listの一行一行のビューを作成
	 */
	private class CustomAdapter extends BaseAdapter {
		private CustomAdapterListener mListener;

		@Override
		public int getCount() {
			// One item per row, plus a load-more row at the end when a cursor exists. 9 photos
			// with a cursor give 3 + 1 = 4 items, and item 3 is the load-more row.
			int count = getViewCount();

			if (count != 0 && cursorToNextPage != null) {
				return count + 1;
			}
			return count;

		}

		@Override
		public int getItemViewType(int position) {
			// Two view types keep recycled photo rows and load-more rows from being handed to each
			// other.
			return isContentIndex(position) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			// Clicks use the photo index stored in each cell's tag instead of items.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (isContentIndex(position)) {

				if (convertView == null) {

					// The row is built once per recycled view. The right margin goes after every
					// cell but the last: 4*167 + 3*10 = 698, which fits the 700-pixel row.
					LinearLayout view = new LinearLayout(
							FacebookAlbumsDetailSherpaActivity.this);

					view.setOrientation(LinearLayout.HORIZONTAL);
					view.setLayoutParams(new AbsListView.LayoutParams(viewWidth, cellSize));
					view.setBackgroundColor(Color.TRANSPARENT);
					view.setGravity(Gravity.CENTER);
					// This makes the row itself clickable, so taps on the gaps are taken by the
					// row and only the image cells act on a tap.
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						}
					});

					ViewHolder viewHolder = new ViewHolder();
					view.setTag(viewHolder);
					for (int i = 0; i < NUM_COLUMNS; i++) {
						SmartImageView image = new SmartImageView(
								FacebookAlbumsDetailSherpaActivity.this);
						image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								cellSize, cellSize);
						lp.setMargins(0, 0, i == NUM_COLUMNS - 1 ? 0 : PADDING, 0);
						image.setLayoutParams(lp);
						image.setImageResource(R.drawable.no_image_placeholder);
						view.addView(image);
						viewHolder.mViews[i] = image;
					}
					convertView = view;
				}
				for (int i = 0; i < NUM_COLUMNS; i++) {
					// Row 2 covers indexes 8 to 11. With 9 photos only index 8 is shown, and the
					// other cells turn INVISIBLE, keeping their space so alignment stays.
					int contentIndex = position * NUM_COLUMNS + i;
					SmartImageView[] imageViews = ((ViewHolder) convertView
							.getTag()).mViews;
					if (contentIndex < albumPhotos.length()) {
						imageViews[i].setVisibility(View.VISIBLE);
						// The placeholder is reset first because a recycled cell may still show
						// another photo while the new URL loads.
						imageViews[i]
								.setImageResource(R.drawable.no_image_placeholder);
						try {
							JSONObject photo = albumPhotos
									.getJSONObject(contentIndex);
							imageViews[i].setImageUrl(photo.getString("picture"));
						} catch (JSONException e) {
							e.printStackTrace();
							imageViews[i].setImageResource(R.drawable.no_image_placeholder);
						}
						imageViews[i].setTag(contentIndex);
						imageViews[i].setOnClickListener(itemClickListener);
					} else {
						imageViews[i].setVisibility(View.INVISIBLE);
						imageViews[i]
								.setImageResource(R.drawable.no_image_placeholder);
						// The listener is cleared so hidden cells never report a tap.
						imageViews[i].setOnClickListener(null);
					}
				}

			} else {
				if (convertView == null) {
					// The load-more row is inflated once; its click goes to the activity's
					// listener.
					convertView = getLayoutInflater().inflate(
							R.layout.facebook_albums_sherpa_load_more_row,
							null);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mListener.onLoadMoreClick();
						}
					});
				}
			}
			return convertView;
		}

		private int getViewCount() {
			int n = albumPhotos.length();
			// Row count is the photo count divided by four, rounded up; 9 photos give (9 - 1) / 4
			// + 1 = 3 rows.
			return n == 0 ? 0 : (n - 1) / NUM_COLUMNS + 1;
		}

		private boolean isContentIndex(int index) {
			// Only the index equal to the row count is the load-more row; every other index is a
			// photo row.
			return getViewCount() != index;
		}

		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// One listener serves every cell. The tag set in getView gives the photo index,
				// and gridView is passed as the parent.
				int position = (Integer) v.getTag();
				mListener.onItemClick(gridView, v, position);
			}
		};

		private class ViewHolder {
			/**
			 * Holds the row's four image views so rebinding needs no child lookup.
			 */
			private SmartImageView[] mViews;

			public ViewHolder() {
				mViews = new SmartImageView[NUM_COLUMNS];
			}
		}

	}

	/**
	 * Connects the adapter's clicks to the activity, which owns the data and the download.
	 */
	private interface CustomAdapterListener {
		void onItemClick(AdapterView<?> parent, View v, int position);

		void onLoadMoreClick();
	}

}
