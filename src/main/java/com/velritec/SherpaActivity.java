/*
 * Presents a chooser of image sources (camera, device albums, Facebook albums, Facebook friends,
 * Google Images and one optional collection) and returns the picked image to whoever started it.
 * Each source is launched for a result under its own request code. A successful result is sent
 * back as a "sherpaResult" extra plus a "sherpaState" extra, and this screen then finishes. A
 * caller can pass a previous "sherpaState" so that onCreate reopens the same source directly.
 * Facebook sources first need an open session, so pendingFacebookAction and facebookSherpaState
 * carry the choice across the login callbacks inherited from MuzyFacebookActivity.
 */
package com.velritec;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.facebook.Session;
import com.velritec.flurry.FlurryUtil;
import com.velritec.sherpa.DocomoSherpaActivity;
import com.velritec.sherpa.FacebookAlbumsSherpaActivity;
import com.velritec.sherpa.FacebookFriendsSherpaActivity;
import com.velritec.sherpa.GoogleImagesSherpaActivity;
import com.velritec.sherpa.PhotoAlbumsSherpaActivity;

import java.io.File;
import java.io.IOException;

public class SherpaActivity extends MuzyFacebookActivity {

    /**
     * Request codes for the source activities; onActivityResult uses them to tell which source
     * answered.
     */
    private static final int ACTION_SELECT_PHOTO = 100;
    private static final int ACTION_TAKE_PHOTO = 101;
    private static final int ACTION_FACEBOOK_FRIENDS = 102;
    private static final int ACTION_FACEBOOK_ALBUM = 103;
    private static final int ACTION_GOOGLE_IMAGES = 104;
    private static final int ACTION_DOCOMO_IMAGES = 105;

    /**
     * Stored only in pendingFacebookAction to pick the Facebook screen after login; they are never
     * passed to startActivityForResult.
     */
    private static final int FACEBOOK_AUTH_ALBUM = 202;
    private static final int FACEBOOK_AUTH_FRIENDS = 203;

    /**
     * File the camera is told to write to; kept across recreation through onSaveInstanceState so
     * the camera result can still be wrapped.
     */
    private Uri takePhotoUri;
    private int pendingFacebookAction;
    private Bundle facebookSherpaState;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sherpa);

        // The extra header and row become visible only when showDocomo() is true; otherwise they
        // keep the visibility set in the layout.
        if (MuzyApplication.showDocomo()) {
            findViewById(R.id.docomo_sherpa_header).setVisibility(View.VISIBLE);
            findViewById(R.id.docomo_sherpa_row).setVisibility(View.VISIBLE);
        }

        // On a fresh launch, a known "type" in the caller's state reopens that source with the
        // same state. A missing or unknown type leaves the chooser on screen. A recreated activity
        // only restores takePhotoUri.
        if (savedInstanceState == null) {
            Bundle sherpaState = getIntent().getBundleExtra("sherpaState");

            String type = null;
            if (sherpaState != null) {
                type = sherpaState.getString("type");
            }
            // The camera gets no state; onActivityResult builds a new "camera" state when the
            // photo comes back.
            if ("camera".equals(type)) {
                takePhoto(null);
            } else if ("photoAlbums".equals(type)) {
                choosePhotoWithSherpaState(sherpaState);
            } else if ("facebookAlbums".equals(type)) {
                openFacebookSherpa(FACEBOOK_AUTH_ALBUM, sherpaState);
            } else if ("facebookFriends".equals(type)) {
                openFacebookSherpa(FACEBOOK_AUTH_FRIENDS, sherpaState);
            } else if ("googleImages".equals(type)) {
                startGoogleImagesSherpaWithState(sherpaState);
            } else if ("photoCollection".equals(type)) {
                startDocomoSherpaWithState(sherpaState);
            }
        } else {
            takePhotoUri = savedInstanceState.getParcelable("takePhotoUri");
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("takePhotoUri", takePhotoUri);
	}

	/**
	 * Button handler; onCreate calls it with a null view, which the method never reads. Each call
	 * gets a new output URI, replacing any earlier one.
	 */
	public void takePhoto(View v) {
    	FlurryUtil.sendEventWithParams("Sherpa:Action", "ShareType", "Camera");
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		takePhotoUri = Utils.getMediaStorageUri();

		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);

		startActivityForResult(takePhotoIntent, ACTION_TAKE_PHOTO);
	}
	
	public void choosePhoto(View v) {
    	FlurryUtil.sendEventWithParams("Sherpa:Action", "ShareType", "PhotoAlbum");
		choosePhotoWithSherpaState(null);
	}
	
	public void showFacebookAlbums(View v) {
    	FlurryUtil.sendEventWithParams("Sherpa:Action", "ShareType", "FacebookAlbum");
		openFacebookSherpa(FACEBOOK_AUTH_ALBUM, null);
	}

	public void showFacebookFriends(View v) {
		FlurryUtil.sendEventWithParams("Sherpa:Action", "ShareType", "FacebookFriends");
		openFacebookSherpa(FACEBOOK_AUTH_FRIENDS, null);
	}

	/**
	 * Records the action and state first, because the login path reaches facebookLoginSuccess
	 * later and reads both fields there. With an already open session, the Facebook screen opens
	 * at once.
	 */
	private void openFacebookSherpa(int action, Bundle sherpaState) {
		pendingFacebookAction = action;
		facebookSherpaState = sherpaState;
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			facebookLoginSuccess();
		} else {
			facebookLogin();
		}
	}

    public void showGoogleImages(View v) {
    	FlurryUtil.sendEventWithParams("Sherpa:Action", "ShareType", "GoogleImages");
    	startGoogleImagesSherpaWithState(null);
	}

    /**
     * The state may be null for a plain button press; the source activity receives it as its own
     * "sherpaState" extra.
     */
    private void startGoogleImagesSherpaWithState(Bundle sherpaState) {
        Intent googleImagesIntent = new Intent(this, GoogleImagesSherpaActivity.class);
        googleImagesIntent.putExtra("sherpaState", sherpaState);
        startActivityForResult(googleImagesIntent, ACTION_GOOGLE_IMAGES);
    }

    private void startFacebookAlbumSherpaWithState(Bundle sherpaState) {
        Intent facebookAlbumIntent = new Intent(this, FacebookAlbumsSherpaActivity.class);
        facebookAlbumIntent.putExtra("sherpaState", sherpaState);
        startActivityForResult(facebookAlbumIntent, ACTION_FACEBOOK_ALBUM);
    }

    private void startFacebookFriendsSherpaWithState(Bundle sherpaState) {
        Intent facebookFriendsIntent = new Intent(this, FacebookFriendsSherpaActivity.class);
        facebookFriendsIntent.putExtra("sherpaState", sherpaState);
        startActivityForResult(facebookFriendsIntent, ACTION_FACEBOOK_FRIENDS);
    }
	
	private void choosePhotoWithSherpaState(Bundle sherpaState) {
        Intent photoPickerIntent = new Intent(this, PhotoAlbumsSherpaActivity.class);
        photoPickerIntent.putExtra("sherpaState", sherpaState);
		startActivityForResult(photoPickerIntent, ACTION_SELECT_PHOTO);
	}

    public void showDocomo(View v) {
        startDocomoSherpaWithState(null);
    }

    private void startDocomoSherpaWithState(Bundle sherpaState) {
        Intent docomoIntent = new Intent(this, DocomoSherpaActivity.class);
        docomoIntent.putExtra("sherpaState", sherpaState);
        startActivityForResult(docomoIntent, ACTION_DOCOMO_IMAGES);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		
		// A cancelled result leaves the chooser open so the user can pick again.
		switch (requestCode) {
		case ACTION_SELECT_PHOTO:
		case ACTION_FACEBOOK_ALBUM:
		case ACTION_GOOGLE_IMAGES:
		case ACTION_DOCOMO_IMAGES:
			if (resultCode == RESULT_OK) {
				// These sources return both the chosen result and their own state, so the caller
				// can later reopen the same place.
				handlePhotoResult((SherpaResult) imageReturnedIntent.getParcelableExtra("sherpaResult"), imageReturnedIntent.getBundleExtra("sherpaState"));
			}
			break;
			
		case ACTION_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
                Bundle sherpaState = new Bundle();
                sherpaState.putString("type", "camera");
                // The camera wrote straight to takePhotoUri and returns nothing read here.
                // shouldBeDeleted is false, so cleanup keeps the photo.
                handlePhotoResult(new SherpaResult(takePhotoUri, false), sherpaState);
			}
			break;
		case ACTION_FACEBOOK_FRIENDS:
			if (resultCode == RESULT_OK) {
                handlePhotoResult((SherpaResult) imageReturnedIntent.getParcelableExtra("sherpaResult"), imageReturnedIntent.getBundleExtra("sherpaState"));
			}
			break;
		}
	}

	/**
	 * Sets RESULT_OK with both extras and closes this screen. If building or setting the result
	 * throws, a toast is shown and the chooser stays open.
	 */
	private void handlePhotoResult(final SherpaResult sherpaResult, Bundle sherpaState) {
        try {
            Intent result = new Intent();
            result.putExtra("sherpaResult", sherpaResult);
            result.putExtra("sherpaState", sherpaState);
            setResult(RESULT_OK, result);
            finish();
        } catch (final Exception ex) {
            Toast.makeText(getApplicationContext(), R.string.sorry_saving_photo_failed,  Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Posts the toast to the UI thread, so callers on any thread can use it.
	 */
	private void errorMessage(final int resource) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast toast = Toast.makeText(SherpaActivity.this, resource, Toast.LENGTH_LONG);
	            // Centred horizontally at the bottom, 80 pixels up from the edge.
	            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 80);
	            toast.show();
			}
		});
	}

	@Override
	protected void facebookLoginSuccess() {
		// Only FACEBOOK_AUTH_ALBUM and FACEBOOK_AUTH_FRIENDS resume an action; any other value
		// leaves the screen unchanged.
		switch (pendingFacebookAction) {
		case FACEBOOK_AUTH_ALBUM:
			startFacebookAlbumSherpaWithState(facebookSherpaState);
			break;
		case FACEBOOK_AUTH_FRIENDS:
			startFacebookFriendsSherpaWithState(facebookSherpaState);
			break;
		}
	}

	@Override
	protected void facebookLoginFailure(String reason) {
		// The pending action is left as it is; a later successful login would still start it.
		errorMessage(R.string.oops_facebook_try_later);
	}

    /**
     * Carries one picked image between activities: its URI and whether the file behind it may be
     * deleted once it has been read into memory.
     */
    public static class SherpaResult implements Parcelable {

        public Uri uri;
        /**
         * When true, cleanup deletes the file at uri's path.
         */
        private Boolean shouldBeDeleted;

        /**
         * Only uri and shouldBeDeleted cross a parcel, so a copy that has been parcelled starts
         * with no cached bitmap.
         */
        private Bitmap cachedBitmap;

        public SherpaResult(Uri uri, Boolean shouldBeDeleted) {
            this.uri = uri;
            this.shouldBeDeleted = shouldBeDeleted;
        }

        /**
         * The first call decodes, resizes and orients the image, then caches it. Later calls
         * return the cached bitmap and ignore the new size arguments, so a first call with 800×600
         * also serves a later request for 400×300.
         */
        public Bitmap getBitmap(Context context, int desiredWidth, int desiredHeight) throws IOException {
            if (cachedBitmap == null) {
                Bitmap orig = Utils.getResizedCorrectlyOrientedImage(context, uri, desiredWidth, desiredHeight);

                // Drawing onto an opaque white ARGB_8888 canvas turns any transparent pixels white
                // in the cached copy.
                cachedBitmap = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cachedBitmap);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(orig, 0, 0, null);
                // The decoded source is freed once it has been copied; from then on only
                // cachedBitmap holds pixels.
                orig.recycle();

                cleanup();  //Can delete after we convert the orig to a full bitmap
            }
            return cachedBitmap;
        }

        /**
         * Removes the file only when it was flagged for deletion. It is called both by getBitmap
         * and by owners such as AviaryAppActivity.onDestroy.
         */
        public void cleanup() {
            if (shouldBeDeleted) {
                File f = new File(uri.getPath());
                f.delete();
            }
        }

        /**
         * Rebuilds a result from the single Bundle that writeToParcel writes, reading the same
         * "uri" and "shouldBeDeleted" keys.
         */
        public static final Parcelable.Creator<SherpaResult> CREATOR = new Parcelable.Creator<SherpaResult>() {
            public SherpaResult createFromParcel(Parcel in) {
                Bundle bundle = in.readBundle();

                return new SherpaResult((Uri)bundle.getParcelable("uri"), bundle.getBoolean("shouldBeDeleted"));
            }

            public SherpaResult[] newArray(int size) {
                return new SherpaResult[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Wraps both fields in one Bundle. Reader and writer must keep the same keys and
            // order.
            Bundle bundle = new Bundle();
            bundle.putParcelable("uri", uri);
            bundle.putBoolean("shouldBeDeleted", shouldBeDeleted);
            out.writeBundle(bundle);
        }

    }
}
