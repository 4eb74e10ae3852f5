/*
 * Shows one image full screen from a URL passed as an Intent extra, and closes when the image is
 * tapped. getImageViewIntent builds that Intent from an ImageMessage. onCreate reads the extra,
 * loads the URL into the view with Picasso and, on Honeycomb and later, sets system UI flags that
 * hide the status and navigation bars.
 */
package com.sydania.franklysdk.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;
import com.sydania.franklysdk.media.PicassoFactory;
import com.sydania.franklysdk.model.message.ImageMessage;

public class ImageViewActivity extends AppCompatActivity {

    private static final String PREFIX = FranklySdk.PACKAGE_NAME;
    /**
     * Public so callers can build the Intent themselves; the value is the image's URL string.
     */
    public static final String ARG_IMAGE_URL_STRING = PREFIX + ".imageUrlString";
    private ImageView imageContentView;
    private String imageUrlString;
    /**
     * A tap anywhere on the image ends the activity.
     */
    private View.OnClickListener onClickImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frankly_sdk_image_view);
        imageContentView = (ImageView) findViewById(R.id.frankly_sdk_image_content);
        imageUrlString = getIntent().getStringExtra(ARG_IMAGE_URL_STRING);

        imageContentView.setOnClickListener(onClickImageListener);

        PicassoFactory.get(this)
                .load(imageUrlString)
                .into(imageContentView);

        // The flags go on the image view. LAYOUT_STABLE with the LAYOUT_ flags lays the content
        // out as if the bars were absent, and IMMERSIVE keeps them hidden while the user
        // interacts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Setting full screen...
            imageContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    public static Intent getImageViewIntent(Context context, ImageMessage imageMessage) {
        return new Intent(context, ImageViewActivity.class)
                .putExtra(ARG_IMAGE_URL_STRING, imageMessage.getUrlString());
    }
}
