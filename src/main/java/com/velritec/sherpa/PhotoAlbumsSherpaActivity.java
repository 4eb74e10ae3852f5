/*
 * Lists the device's image albums and returns whatever image the album detail screen picks. A
 * background task reads each external image's _ID and bucket name from MediaStore. It folds them
 * into one PhotoAlbum per bucket, with a count and the largest _ID, sorts them by name, and swaps
 * the result into the array the list adapter reads. Tapping a row opens
 * PhotoAlbumsSherpaDetailActivity for that bucket, as does a fresh launch carrying a "sherpaState"
 * bundle; an OK result from it is passed straight back to this activity's caller.
 */
package com.velritec.sherpa;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velritec.MuzyActivity;
import com.velritec.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class PhotoAlbumsSherpaActivity extends MuzyActivity
{
    /**
     * Per-bucket tally built in the background; maxId is the largest image _ID seen in the bucket
     * and picks the row's thumbnail.
     */
    private class PhotoAlbum
    {
        public String bucket = null;
        public int numPhotos = 0;
        public int maxId = 0;
    }

    /**
     * Starts empty rather than null so getCount returns 0 until loading ends; the task replaces
     * the whole array instead of editing it.
     */
    private PhotoAlbum photoAlbums[] = new PhotoAlbum[0];

    private BaseAdapter adapter;

    private class LoadPhotoAlbumsTask extends AsyncTask<Void, Void, PhotoAlbum[]> {
        @Override
        protected void onPreExecute()
        {
            // execute() runs this on the UI thread before the background work, so
            // photoAlbumsSpinner must already exist when the task starts.
            photoAlbumsSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected PhotoAlbum[] doInBackground(Void... params)
        {
            HashMap<String, PhotoAlbum> photoAlbums = new HashMap<String, PhotoAlbum>();
            Cursor photoAlbumsCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
                null, null, null);
            // A null cursor means the query could not run; returning null makes onPostExecute show
            // the failure toast and close the screen.
            if (photoAlbumsCursor == null) {
                return null;
            }
            final int idColumn = photoAlbumsCursor.getColumnIndex(MediaStore.Images.Media._ID);
            final int bucketColumn = photoAlbumsCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            while (photoAlbumsCursor.moveToNext()) {
                final int id = photoAlbumsCursor.getInt(idColumn);
                final String bucket = photoAlbumsCursor.getString(bucketColumn);
                // HashMap accepts a null key, so images without a bucket name are grouped together
                // under null.
                PhotoAlbum photoAlbum = photoAlbums.get(bucket);
                if (photoAlbum == null) {
                    photoAlbum = new PhotoAlbum();
                    photoAlbum.bucket = bucket;
                }
                photoAlbum.numPhotos++;
                // Example: ids 12, 40 and 7 in one bucket leave numPhotos 3 and maxId 40.
                if (id > photoAlbum.maxId) {
                    photoAlbum.maxId = id;
                }
                // For a bucket already in the map this stores the same object again, so only a
                // bucket's first image adds an entry.
                photoAlbums.put(bucket, photoAlbum);
            }
            photoAlbumsCursor.close();
            PhotoAlbum photoAlbumsArr[] = photoAlbums.values().toArray(new PhotoAlbum[0]);
            Arrays.sort(photoAlbumsArr, new Comparator<PhotoAlbum>() {
                @Override
                public int compare(PhotoAlbum entry1, PhotoAlbum entry2)
                {
                    // String.valueOf turns a null bucket into the text "null", so it sorts among
                    // names starting with n instead of throwing.
                    return String.valueOf(entry1.bucket).compareToIgnoreCase(String.valueOf(entry2.bucket));
                }
            });
            return photoAlbumsArr;
        }

        @Override
        protected void onPostExecute(PhotoAlbum[] result)
        {
            // Once onDestroy has cancelled the task, a late result is dropped and no views of the
            // finished activity are touched.
            if (!isCancelled()) {
                if (result != null) {
                    photoAlbums = result;
                    adapter.notifyDataSetChanged();
                    photoAlbumsSpinner.setVisibility(View.GONE);
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.sorry_loading_photos_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    private LoadPhotoAlbumsTask loadPhotoAlbumsTask;

    private static final int ACTION_SHOW_ALBUM = 100;

    private ProgressBar photoAlbumsSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_albums_sherpa);
        final ListView listView = (ListView) findViewById(R.id.albumsList);
        adapter = new BaseAdapter() {
            @Override
            public int getCount()
            {
                return photoAlbums.length;
            }

            @Override
            public Object getItem(int position)
            {
                return photoAlbums[position];
            }

            @Override
            public long getItemId(int position)
            {
                // Every row reports id 0; the click handler looks the album up by position
                // instead.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = convertView;
                if (view == null)
                    view = getLayoutInflater().inflate(R.layout.photo_albums_sherpa_row, null);
                PhotoAlbum photoAlbum = (PhotoAlbum) getItem(position);
                final ImageView preview = (ImageView) view.findViewById(R.id.preview);
                final TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(photoAlbum.bucket + " (" + photoAlbum.numPhotos + ")");
                // Fetches the micro thumbnail of the bucket's largest-_ID image synchronously
                // while the row is bound.
                final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), photoAlbum.maxId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                preview.setImageBitmap(bitmap);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                PhotoAlbum photoAlbum = (PhotoAlbum) listView.getItemAtPosition(position);
                openAlbum(photoAlbum.bucket, null);
            }
         });
         // Only on a fresh start, so a recreated activity does not open the album again from the
         // same launch extras.
         if (savedInstanceState == null) {
             Bundle sherpaState = getIntent().getBundleExtra("sherpaState");
             if (sherpaState != null) {
                 // Forwards the saved state so the detail screen can read its "position" and
                 // scroll back to the earlier pick.
                 openAlbum(sherpaState.getString("bucket"), sherpaState);
             }
         }
         final FrameLayout mainLayout = (FrameLayout) findViewById(R.id.FrameLayout);
         photoAlbumsSpinner = new ProgressBar(this);
         photoAlbumsSpinner.setLayoutParams(new FrameLayout.LayoutParams(50, 50, Gravity.CENTER));
         photoAlbumsSpinner.setVisibility(View.GONE);
         mainLayout.addView(photoAlbumsSpinner);
         loadPhotoAlbumsTask = new LoadPhotoAlbumsTask();
         // The album list still loads while a detail screen is opened on top, so it is ready if
         // the user backs out.
         loadPhotoAlbumsTask.execute();
     }

     @Override
     protected void onDestroy()
     {
         loadPhotoAlbumsTask.cancel(true);
         super.onDestroy();
     }

     private void openAlbum(final String bucket, final Bundle sherpaState)
     {
         Intent intent = new Intent(PhotoAlbumsSherpaActivity.this, PhotoAlbumsSherpaDetailActivity.class);
         intent.putExtra("bucket", bucket);
         // sherpaState is null when opened by a tap, so the detail screen then starts with no
         // position to restore.
         intent.putExtra("sherpaState", sherpaState);
         startActivityForResult(intent, ACTION_SHOW_ALBUM);
     }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data)
     {
         super.onActivityResult(requestCode, resultCode, data);
         switch (requestCode) {
             case ACTION_SHOW_ALBUM:
                 // Any other result, such as backing out, keeps this list open so another album
                 // can be chosen.
                 if (resultCode == RESULT_OK) {
                     // The detail screen's Intent, carrying "sherpaResult" and "sherpaState", is
                     // handed unchanged to this activity's caller.
                     setResult(Activity.RESULT_OK, data);
                     finish();
                 }
                 break;
         }
     }
}
