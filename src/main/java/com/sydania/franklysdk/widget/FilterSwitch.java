/*
 * SwitchCompat with fixed SDK track and thumb drawables and SDK padding, applied after the base
 * constructor so they replace any styled values.
 */
package com.sydania.franklysdk.widget;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.sydania.franklysdk.R;

public class FilterSwitch extends SwitchCompat {

    public FilterSwitch(Context context) {
        this(context, null);
    }

    public FilterSwitch(Context context, AttributeSet attrs) {
        // The default style attribute keeps the platform switch styling for attributes the
        // constructor does not override.
        this(context, attrs, R.attr.switchStyle);
    }

    public FilterSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setTrackDrawable(getResources().getDrawable(R.drawable.frankly_sdk_filter_switch_track));
        setThumbDrawable(getResources().getDrawable(R.drawable.frankly_sdk_filter_switch_thumb));

        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.frankly_sdk_filter_switch_vertical_padding);
        int rightPadding = getResources().getDimensionPixelSize(R.dimen.frankly_sdk_switch_filter_right_padding);
        // Replaces any padding given in XML; the left padding is always 0 and the top and bottom
        // match.
        setPadding(0, verticalPadding, rightPadding, verticalPadding);
    }
}
