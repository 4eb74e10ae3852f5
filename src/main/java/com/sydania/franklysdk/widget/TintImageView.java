/*
 * Image view that tints its image with the color its tint list gives for the current drawable
 * state. The tint list and blend mode come from XML or the setters, and setColorFilter looks up
 * the color and applies it as a color filter. It runs once at the end of construction and again on
 * every refreshDrawableState, so states such as pressed or selected change the color.
 */
package com.sydania.franklysdk.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sydania.franklysdk.R;

/**
 * ImageView with src tint which can be set in xml or {@link #setSrcTintList(ColorStateList)}.
 */
public class TintImageView extends ImageView {
    private PorterDuff.Mode srcTintMode = PorterDuff.Mode.SRC_ATOP;
    private ColorStateList srcTint = null;

    public TintImageView(Context context) {
        // Both shorter constructors chain to the three-argument one, so attributes are read in one
        // place.
        this(context, null);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Views built in code have no attributes and stay untinted until a tint list is set.
        if (attrs != null) {
            final TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.TintImageView);

            if (attributeArray.hasValue(R.styleable.TintImageView_srcTintMode)) {
                final int tintModeValue = attributeArray.getInt(R.styleable.TintImageView_srcTintMode, -1);
                srcTintMode = TintUtils.parseTintMode(tintModeValue, srcTintMode);
            }

            if (attributeArray.hasValue(R.styleable.TintImageView_srcTint)) {
                srcTint = attributeArray.getColorStateList(R.styleable.TintImageView_srcTint);
            }

            attributeArray.recycle();
        }

        setColorFilter();
    }

    /**
     * A new tint list or mode takes effect at the next refreshDrawableState, not immediately.
     */
    public void setSrcTintList(ColorStateList srcTint) {
        this.srcTint = srcTint;
    }

    public void setSrcTintMode(PorterDuff.Mode srcTintMode) {
        this.srcTintMode = srcTintMode;
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        setColorFilter();
    }

    private void setColorFilter() {
        // With no tint list, any existing color filter is left as it is.
        if (srcTint != null) {
            // E.g. while pressed, a list with a pressed entry yields that color; a state the list
            // does not match falls back to its default color.
            final int tintColor = srcTint.getColorForState(getDrawableState(), srcTint.getDefaultColor());
            setColorFilter(tintColor, srcTintMode);
        }
    }
}
