package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Stand-in for android-smart-image-view (com.loopj.android.image.SmartImageView), which no
 * registry serves: an ImageView that loads its image from a URL through Picasso. A new URL
 * replaces the load of the previous one; an empty URL only cancels it.
 */
public class SmartImageView extends ImageView {
    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url) {
        Picasso picasso = Picasso.with(getContext());
        if (url == null || url.length() == 0) {
            picasso.cancelRequest(this);
        } else {
            picasso.load(url).into(this);
        }
    }
}
