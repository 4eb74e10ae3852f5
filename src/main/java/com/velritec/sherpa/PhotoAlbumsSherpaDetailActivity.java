/*
 * Shows one bucket's images as a four-column grid of micro thumbnails and returns the tapped image
 * to the caller. The bucket name comes from the "bucket" extra. A background task queries that
 * bucket's image _IDs, largest first, and swaps them into the photos array the grid adapter reads.
 * Picking an image finishes with RESULT_OK and an Intent holding a SherpaResult for the image's
 * content URI, plus a "sherpaState" bundle recording the bucket and grid position. When launched
 * with such a bundle, the grid scrolls back to that position once loading ends.
 */
package com.velritec.sherpa;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velritec.DeprecatedManager;
import com.velritec.MuzyActivity;
import com.velritec.R;
import com.velritec.SherpaActivity;
import com.velritec.flurry.FlurryUtil;

import java.util.ArrayList;

public class PhotoAlbumsSherpaDetailActivity extends MuzyActivity
{
    private String bucket;
    
    /**
     * Empty until LoadPhotosTask finishes, so the adapter reports zero cells; each element is a
     * MediaStore image _ID.
     */
    private Integer photos[] = new Integer[0];

    private BaseAdapter adapter;
    
    /**
     * Side length of each square cell, computed once in onCreate from the width
     * DeprecatedManager.getDisplayWidth returns.
     */
    private int viewSize;
    
    private static final int PADDING = 10;
    
    private static final int NUM_COLUMNS = 4;
    
    private GridView gridView;

    /**
     * -1 means no position to restore; onPostExecute calls setSelection only for values of 0 or
     * more.
     */
    private int savedPosition = -1;
    
    private class LoadPhotosTask extends AsyncTask<Void, Void, Integer[]> {
        @Override
        protected void onPreExecute()
        {
            photosSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer[] doInBackground(Void... params)
        {
            ArrayList<Integer> photos = new ArrayList<Integer>();
            Cursor photosCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { bucket }, MediaStore.Images.Media._ID + " DESC");
            if (photosCursor == null) {
                // Same failure path as the album list: null leads to a toast and finish in
                // onPostExecute.
                return null;
            }
            final int idColumn = photosCursor.getColumnIndex(MediaStore.Images.Media._ID);
            while (photosCursor.moveToNext()) {
                final int id = photosCursor.getInt(idColumn);
                photos.add(id);
            }
            photosCursor.close();
            return photos.toArray(new Integer[0]);
        }

        @Override
        protected void onPostExecute(Integer[] result)
        {
            if (!isCancelled()) {
                if (result != null) {
                    photos = result;
                    adapter.notifyDataSetChanged();
                    photosSpinner.setVisibility(View.GONE);
                    // The selection is applied only after the data arrives; before that the grid
                    // has no cells to select.
                    if (savedPosition >= 0) {
                        gridView.setSelection(savedPosition);
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.sorry_loading_photos_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    private LoadPhotosTask loadPhotosTask;

    private ProgressBar photosSpinner; 
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_albums_detail_sherpa);
        bucket = getIntent().getStringExtra("bucket");
        setTitle(bucket);
        final int displayWidth = DeprecatedManager.getDisplayWidth(this);
        // Five PADDING widths are taken off before dividing among four columns; e.g. a width of
        // 720 gives (720 - 50) / 4 = 167, as integer division drops the .5.
        viewSize = (displayWidth - (PADDING * 5)) / NUM_COLUMNS;        
        gridView = (GridView) findViewById(R.id.photoGrid);
        gridView.setColumnWidth(viewSize);
        // Below API 14 this call is skipped and the grid keeps whatever padding it already has.
        if (Build.VERSION.SDK_INT >= 14)
            gridView.setPadding(PADDING, PADDING, PADDING, PADDING);
        adapter = new BaseAdapter() {
            @Override
            public int getCount()
            {
                return photos.length;
            }

            @Override
            public Object getItem(int position)
            {
                return photos[position];
            }

            @Override
            public long getItemId(int position)
            {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Recycled cells are ImageViews made below, so the cast holds; only new ones need
                // the scale type and the square size.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null)
                {
                    imageView = new ImageView(PhotoAlbumsSherpaDetailActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(viewSize, viewSize));
                }
                final Integer photo = (Integer) getItem(position);
                // Loaded synchronously on the UI thread for each cell as it is bound.
                final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
                    photo.intValue(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                imageView.setImageBitmap(bitmap);
                return imageView;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View v, int position, long id)
             {
                 FlurryUtil.sendEvent("AlbumPhotos:Select");
                 Integer photoId = (Integer) gridView.getItemAtPosition(position);
                 // Example: id 57 gives EXTERNAL_CONTENT_URI with "/57" appended.
                 Uri data = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId.toString());
                 SherpaActivity.SherpaResult sherpaResult = new SherpaActivity.SherpaResult(data, false);
                 Intent result = new Intent();
                 result.putExtra("sherpaResult", sherpaResult);
                 // If PhotoAlbumsSherpaActivity is later launched with this bundle as
                 // "sherpaState", "bucket" reopens this screen and "position" becomes
                 // savedPosition.
                 Bundle sherpaState = new Bundle();
                 sherpaState.putString("type", "photoAlbums");
                 sherpaState.putString("bucket", bucket);
                 sherpaState.putInt("position", position);
                 result.putExtra("sherpaState", sherpaState);
                 setResult(Activity.RESULT_OK, result);
                 finish();
             }
        });
        if (savedInstanceState == null) {
            Bundle sherpaState = getIntent().getBundleExtra("sherpaState");
            if (sherpaState != null) {
                // Bundle.getInt returns 0 when "position" is absent, so such a bundle scrolls to
                // the first cell.
                savedPosition = sherpaState.getInt("position");
            }
        }
        final FrameLayout mainLayout = (FrameLayout) findViewById(R.id.FrameLayout);
        photosSpinner = new ProgressBar(this);
        photosSpinner.setLayoutParams(new FrameLayout.LayoutParams(50, 50, Gravity.CENTER));
        photosSpinner.setVisibility(View.GONE);
        mainLayout.addView(photosSpinner);
        // photosSpinner must exist first because execute() calls onPreExecute, which shows it,
        // right away.
        loadPhotosTask = new LoadPhotosTask();
        loadPhotosTask.execute();
    }

    @Override
    protected void onDestroy()
    {
        // After cancelling, onPostExecute does no work, so a late result neither fills the grid
        // nor calls finish.
        loadPhotosTask.cancel(true);
        super.onDestroy();
    }
}
