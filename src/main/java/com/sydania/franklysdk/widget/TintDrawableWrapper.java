/*
 * Draws another drawable through a color filter that a ColorStateList picks for the current state,
 * and passes size, padding, opacity, alpha and bounds through to it. The wrapper is the wrapped
 * drawable's callback, so its redraw and animation requests go on to whatever view holds the
 * wrapper.
 */
package com.sydania.franklysdk.widget;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable and tints it with the color its tint list gives for the current state.
 */
class TintDrawableWrapper extends Drawable implements Drawable.Callback {

    private final Drawable drawable;
    private final ColorStateList tintList;
    private final PorterDuff.Mode tintMode;

    TintDrawableWrapper(Drawable drawable, ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.drawable = drawable;
        this.tintList = tintList;
        this.tintMode = tintMode;
        // From here on, invalidations and scheduling from the wrapped drawable arrive at the
        // Callback methods below.
        drawable.setCallback(this);
        applyTint(drawable.getState());
    }

    /**
     * Uses the list's default color when no entry matches the state. Returning true tells
     * onStateChange callers that the look changed, so a redraw follows.
     */
    private boolean applyTint(int[] state) {
        drawable.setColorFilter(tintList.getColorForState(state, tintList.getDefaultColor()), tintMode);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public boolean isStateful() {
        // Always true, so the owning view passes its pressed, focused and other states on to
        // onStateChange.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        drawable.setState(state);
        return applyTint(state);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Requests from the wrapped drawable are re-issued as this wrapper's own, and reach the
        // view through the wrapper's callback.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
