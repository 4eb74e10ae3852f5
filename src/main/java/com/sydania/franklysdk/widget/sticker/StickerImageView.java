/*
 * Shows a sticker image in one of three looks: normal, enlarged when selected, or dimmed when
 * receded. setSelectState turns the state into a scale factor and an alpha, touching the view only
 * when a value changes. onDraw then applies the scale to the canvas around the normal image
 * drawing.
 */
package com.sydania.franklysdk.widget.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StickerImageView extends ImageView {
    enum SelectState {NORMAL, SELECTED, RECEDED}

    private static final float ALPHA_DEFAULT = 1;
    private static final float SCALE_SELECTED = 1.1f;
    private static final float ALPHA_RECEDED = 0.6f;

    /**
     * Starts null, so the first setSelectState call always applies its values.
     */
    private SelectState selectState;
    private float scaleFactor = 1f;

    public StickerImageView(Context context) {
        super(context);
        init();
    }

    public StickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSelected(isSelected());
    }

    void setSelectState(SelectState selectState) {
        if (this.selectState != selectState) {
            this.selectState = selectState;
            float newScaleFactor;
            float newAlphaFactor;

            switch (selectState) {
                case NORMAL:
                    newScaleFactor = 1;
                    newAlphaFactor = ALPHA_DEFAULT;
                    break;
                case SELECTED:
                    newScaleFactor = SCALE_SELECTED;
                    newAlphaFactor = ALPHA_DEFAULT;
                    break;
                case RECEDED:
                    newScaleFactor = 1;
                    newAlphaFactor = ALPHA_RECEDED;
                    break;
                default:
                    throw new IllegalArgumentException("unexpected selectState = " + selectState);
            }

            // Scale only affects drawing, so a change needs invalidate; alpha is a view property
            // and is set directly through ViewCompat.
            if (newScaleFactor != scaleFactor) {
                scaleFactor = newScaleFactor;
                invalidate();
            }

            if (newAlphaFactor != ViewCompat.getAlpha(this)) {
                ViewCompat.setAlpha(this, newAlphaFactor);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring the canvas keeps the scale and shift from affecting anything drawn
        // after this view.
        int savePoint = canvas.save();

        if (scaleFactor != 1) {
            // The shift always uses SCALE_SELECTED, the only scale other than 1 that
            // setSelectState sets. For a 100-pixel width tx is -5, so after scaling by 1.1 the
            // content from 0 to 100 lands at about -5.5 to 104.5. The image thus grows about its
            // middle rather than only to the right and down.
            final float ratio = 1 - SCALE_SELECTED;
            float tx = getWidth() * ratio / 2;
            float ty = getHeight() * ratio / 2;
            canvas.scale(scaleFactor, scaleFactor);
            canvas.translate(tx, ty);
        }

        super.onDraw(canvas);
        canvas.restoreToCount(savePoint);
    }
}
