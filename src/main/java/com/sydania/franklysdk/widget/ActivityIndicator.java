/*
 * Draws a band of repeating color stripes that slides left across the view's clip area. The
 * constructor reads the pattern width, the cycle length in milliseconds, the colors and an
 * optional interpolator from XML attributes, falling back to SDK resources. onDraw maps the clock
 * onto one cycle and queues the next frame itself, so the animation runs for as long as the view
 * keeps being drawn.
 */
package com.sydania.franklysdk.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.sydania.franklysdk.R;

public class ActivityIndicator extends View {

    private static final long FPS = 60;
    /**
     * Integer division gives 16 ms between frames, just under 60 per second.
     */
    private static final long FRAME_TIME = 1000 / FPS;
    private final int[] colorList;
    private final float repeatWidth;
    /**
     * Cycle length in milliseconds; it must not be zero, since onDraw takes the clock modulo it.
     */
    private final long repeatInterval;
    private final Rect bounds = new Rect();
    private final Paint paint = new Paint();
    private final Interpolator interpolator;

    public ActivityIndicator(Context context) {
        this(context, null);
    }

    public ActivityIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivityIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources resources = context.getResources();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActivityIndicator);
        if (typedArray.hasValue(R.styleable.ActivityIndicator_repeatWidth)) {
            repeatWidth = typedArray.getDimension(R.styleable.ActivityIndicator_repeatWidth, 0);
        } else {
            repeatWidth = resources.getDimension(R.dimen.frankly_sdk_activity_indicator_repeat_width);
        }

        if (typedArray.hasValue(R.styleable.ActivityIndicator_repeatInterval)) {
            repeatInterval = typedArray.getInt(R.styleable.ActivityIndicator_repeatInterval, 0);
        } else {
            repeatInterval = resources.getInteger(R.integer.frankly_sdk_activity_indicator_repeat_interval);
        }

        // The layout editor preview gets two fixed colors, so it renders without the required
        // color array resource.
        if (isInEditMode()) {
            colorList = new int[]{Color.BLUE, Color.GREEN};
        } else {
            if (!typedArray.hasValue(R.styleable.ActivityIndicator_colorList)) {
                throw new IllegalArgumentException("colorList attribute should be declared");
            }
            int colorListResId = typedArray.getResourceId(R.styleable.ActivityIndicator_colorList, 0);
            TypedArray colorListRes = resources.obtainTypedArray(colorListResId);
            colorList = new int[colorListRes.length()];
            for (int i = 0; i < colorListRes.length(); i++) {
                colorList[i] = colorListRes.getColor(i, 0);
            }
            colorListRes.recycle();
        }

        if (typedArray.hasValue(R.styleable.ActivityIndicator_interpolator)) {
            int interpolatorResId = typedArray.getResourceId(R.styleable.ActivityIndicator_interpolator, 0);
            interpolator = AnimationUtils.loadInterpolator(context, interpolatorResId);
        } else {
            interpolator = new LinearInterpolator();
        }

        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(bounds);

        // With a 1000 ms interval and a clock of 12345 ms this is 345 / 1000 = 0.345, the fraction
        // of the current cycle in [0, 1).
        float normalizedTime = (float) (SystemClock.elapsedRealtime() % repeatInterval) / repeatInterval;
        float interpolatedTime = interpolator.getInterpolation(normalizedTime);
        // Shifting left by up to one repeatWidth makes the first stripe start at or before
        // bounds.left, so no gap opens at the left edge; 0.345 of a 90 px pattern gives an offset
        // of -31.05.
        float offset = -(interpolatedTime % 1) * repeatWidth;
        // With 3 colors and a 90 px pattern each stripe is 30 px wide, and color i starts i * 30
        // px into each repeat.
        float slotWidth = repeatWidth / colorList.length;

        for (int i = 0; i < colorList.length; i++) {
            paint.setColor(colorList[i]);
            float from = bounds.left + offset + i * slotWidth;
            while (from < bounds.right) {
                canvas.drawRect(from, bounds.top, from + slotWidth, bounds.bottom, paint);
                from += repeatWidth;
            }
        }

        // The preview draws one still frame; otherwise the next frame is queued, which keeps the
        // animation going.
        if (!isInEditMode()) {
            postInvalidateDelayed(FRAME_TIME);
        }
    }
}
