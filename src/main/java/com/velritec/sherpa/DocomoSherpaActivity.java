/*
 * Lets the user pick one photo from a cloud collection served by PhotoCollectionService. onResume
 * registers this activity as the service's listener and, on the first start, requests the count
 * and the first page. Scrolling to the grid's end requests further pages. The service answers
 * through the Listener callbacks, which update loadedCount and the thumbnail cache and then
 * refresh the adapter. The adapter requests each missing thumbnail as its cell is drawn. A tap
 * shows a modal dialog and starts a download, and the downloaded bitmap comes back as the activity
 * result. If the service reports a missing token, an OAuth screen opens, and after success the
 * next onResume requests the count and a page again.
 */
package com.velritec.sherpa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.velritec.DeprecatedManager;
import com.velritec.MuzyActivity;
import com.velritec.R;
import com.velritec.SherpaActivity;
import com.velritec.Utils;
import com.velritec.docomo.DocomoOAuthActivity;
import com.velritec.docomo.PhotoCollectionService;

import java.util.HashSet;
import java.util.Set;

/**
 * Photo source: the user's cloud photo collection, shown as a grid of thumbnails page by page
 * through PhotoCollectionService. A tap downloads the photo and returns it as the sherpaResult.
 */
public class DocomoSherpaActivity extends MuzyActivity implements PhotoCollectionService.Listener {
    private static final int NUM_COLUMNS = 4;
    /**
     * Number of photos requested by each moreIntent.
     */
    private static final int PAGE_SIZE = 24;
    private static final int ACTION_DOCOMO_AUTH = 100;
    /**
     * Dialog id used with showDialog and removeDialog; onCreateDialog builds the dialog for this
     * id.
     */
    private static final int DIALOG_DOWNLOADING = 200;

    private GridView grid;
    private View spinner;
    private PhotosAdapter adapter;
    /**
     * Thumbnails keyed by grid position, filled by loadedBitmaps. A position with no entry shows
     * the placeholder.
     */
    private final SparseArray<Bitmap> thumbnails = new SparseArray<Bitmap>();
    /**
     * Positions whose thumbnail has already been requested. getView runs many times for the same
     * cell, so this set limits loads to one request per position; the set is never cleared.
     */
    private final Set<Integer> requestedThumbnails = new HashSet<Integer>();
    /**
     * The total reported by newPhotosReady. The adapter shows exactly this many cells.
     */
    private int loadedCount = 0;
    /**
     * The last tapped position, which is returned in sherpaState. It stays -1 until the first tap.
     */
    private int selectedPosition = -1;
    /**
     * Makes the first onResume request the count and first page only once. onActivityResult clears
     * it after a successful sign-in so the next onResume requests them again.
     */
    private boolean started = false;
    /**
     * Stops overlapping page requests. It is cleared by newPhotosReady, error, needsToken and
     * allPagesLoaded.
     */
    private boolean loadingPage = false;
    /**
     * Once true, loadNextPage does nothing. It is set by allPagesLoaded, either directly or
     * through gotCount.
     */
    private boolean allPagesLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docomo_sherpa);

        spinner = findViewById(R.id.spinner);
        grid = (GridView) findViewById(R.id.photoGrid);
        // Square cells fill the display width. For example, a 1080 px wide display gives 1080 / 4
        // = 270 px cells; integer division drops any remainder.
        int cellSize = DeprecatedManager.getDisplayWidth(this) / NUM_COLUMNS;
        grid.setColumnWidth(cellSize);
        adapter = new PhotosAdapter(cellSize);
        grid.setAdapter(adapter);
        // Reaching the end requests another page. loadNextPage drops the call if a page is already
        // pending or none are left.
        grid.setOnScrollListener(new ListViewScrollAnalyzer() {
            @Override
            public void onScrollToEnd() {
                loadNextPage();
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored before the download starts so that downloadedImage can
                // return it.
                selectedPosition = position;
                showDialog(DIALOG_DOWNLOADING);
                startService(PhotoCollectionService.downloadIntent(DocomoSherpaActivity.this, position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set again on every resume because onPause clears it. Between onResume
        // and onPause, this activity is the service's listener.
        PhotoCollectionService.setListener(this);
        if (!started) {
            started = true;
            // The count request goes out together with the first page. Its gotCount answer can
            // mark all pages loaded before more scrolling asks for another page.
            startService(PhotoCollectionService.countIntent(this));
            loadNextPage();
        }
    }

    @Override
    protected void onPause() {
        PhotoCollectionService.clearListener();
        super.onPause();
    }

    /**
     * Requests PAGE_SIZE more photos unless a request is pending or everything is loaded. The
     * spinner stays visible until a callback hides it.
     */
    private void loadNextPage() {
        if (!allPagesLoaded && !loadingPage) {
            loadingPage = true;
            spinner.setVisibility(View.VISIBLE);
            startService(PhotoCollectionService.moreIntent(this, PAGE_SIZE));
        }
    }

    @Override
    public void needsToken() {
        // A download dialog may be open when the token is found missing, so it is removed.
        // loadingPage is cleared so that a page can be requested again after sign-in.
        removeDialog(DIALOG_DOWNLOADING);
        loadingPage = false;
        startActivityForResult(DocomoOAuthActivity.getIntent(this, DocomoOAuthActivity.AuthType.OAUTH), ACTION_DOCOMO_AUTH);
    }

    @Override
    public void error(String msg) {
        // Resets the dialog, the loading flag and the spinner so that a later scroll can try
        // again. allPagesLoaded keeps its value.
        removeDialog(DIALOG_DOWNLOADING);
        loadingPage = false;
        spinner.setVisibility(View.GONE);
        Toast.makeText(this, R.string.sorry_loading_photos_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void newPhotosReady(int count) {
        loadingPage = false;
        spinner.setVisibility(View.GONE);
        // The count replaces the old value rather than adding to it, so it is the running total of
        // loaded photos, which getCount returns.
        loadedCount = count;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void loadedBitmaps(int[] offsets, Bitmap[] bitmaps) {
        // Offsets and bitmaps are paired by index, and the loop stops at the shorter array. A
        // length mismatch drops the extra entries instead of throwing.
        for (int i = 0; i < offsets.length && i < bitmaps.length; i++) {
            thumbnails.put(offsets[i], bitmaps[i]);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void downloadedImage(Bitmap image) {
        removeDialog(DIALOG_DOWNLOADING);
        Uri uri;
        try {
            // The bitmap is written to a temporary file, and only its Uri goes into the result. If
            // storing fails, the user stays on the grid and sees a message.
            uri = Utils.storeTmpBitmapToUri(getApplicationContext(), image);
        } catch (Exception e) {
            Toast.makeText(this, R.string.oops_photo_download_try_different, Toast.LENGTH_LONG).show();
            return;
        }
        Bundle sherpaState = new Bundle();
        // The source type and tapped position are recorded next to the result.
        sherpaState.putString("type", "photoCollection");
        sherpaState.putInt("position", selectedPosition);

        Intent result = new Intent();
        result.putExtra("sherpaResult", new SherpaActivity.SherpaResult(uri, true));
        result.putExtra("sherpaState", sherpaState);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void gotCount(int loaded, int total) {
        // A negative total is treated as unknown and ends nothing. For example, 24 loaded of 24
        // marks all pages loaded, while 24 of 60 does not.
        if (total >= 0 && loaded >= total) {
            allPagesLoaded();
        }
    }

    @Override
    public void allPagesLoaded() {
        allPagesLoaded = true;
        loadingPage = false;
        spinner.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_DOCOMO_AUTH) {
            // RESULT_OK with no data also counts as success. Any other outcome, including a
            // cancel, finishes this picker.
            if (resultCode == RESULT_OK && (data == null || DocomoOAuthActivity.resultIsSuccess(data))) {
                // onResume starts over with the new token.
                started = false;
            } else {
                finish();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DOWNLOADING) {
            // Cancelling the modal dialog asks the service to stop the download.
            return buildModalProgressDialog(getString(R.string.progress_photo_downloading),
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            startService(PhotoCollectionService.cancelDownloadIntent(DocomoSherpaActivity.this));
                        }
                    });
        }
        return super.onCreateDialog(id);
    }

    private class PhotosAdapter extends BaseAdapter {
        private final int cellSize;

        PhotosAdapter(int cellSize) {
            this.cellSize = cellSize;
        }

        @Override
        public int getCount() {
            return loadedCount;
        }

        @Override
        public Object getItem(int position) {
            return thumbnails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused. A new cell is a square cellSize view, cropped to fill.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(DocomoSherpaActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            Bitmap thumbnail = thumbnails.get(position);
            if (thumbnail != null) {
                imageView.setImageBitmap(thumbnail);
            } else {
                imageView.setImageResource(R.drawable.no_image_placeholder);
                // Set.add returns false for a position already requested, so scrolling back over a
                // pending cell does not request it again. loadedBitmaps later fills the cache, and
                // the refresh draws the thumbnail.
                if (requestedThumbnails.add(position)) {
                    startService(PhotoCollectionService.loadIntent(DocomoSherpaActivity.this, new int[]{position}));
                }
            }
            return imageView;
        }
    }
}
