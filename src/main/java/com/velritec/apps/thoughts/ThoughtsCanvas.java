/*
 * Draws a block of text, wrapped and centred horizontally, inside a square view, and shrinks the
 * font until the text fits the height. onMeasure forces the square shape, and onDraw passes the
 * view size to drawOnCanvas. getBitmapOfSize passes a caller-chosen size instead and paints the
 * background first. All paddings and font sizes scale with the target width against a 300-pixel
 * reference, so the picture looks the same at any size.
 */
package com.velritec.apps.thoughts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velritec.R;

public class ThoughtsCanvas extends FrameLayout {

    private String text;
    /**
     * Defaults to 0, which is fully transparent in ARGB, so text stays invisible until
     * setTextColor is called.
     */
    private int textColor;

    public ThoughtsCanvas(Context context) {
        super(context);
    }

    public ThoughtsCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThoughtsCanvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the smaller side for both dimensions, so 480x800 becomes 480x480.
        int size = Math.min(this.getMeasuredWidth(), this.getMeasuredHeight());
        this.setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOnCanvas(canvas, getWidth(), getHeight());
    }

    /**
     * Renders independently of the on-screen size. The view must have a background drawable,
     * because copyBounds is called on it directly.
     */
    public Bitmap getBitmapOfSize(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = getBackground();
        // The view shares this drawable, so its own bounds go back after the export.
        Rect bounds = background.copyBounds();
        background.setBounds(0, 0, width, height);
        background.draw(canvas);
        background.setBounds(bounds);
        drawOnCanvas(canvas, width, height);
        return bitmap;
    }

    private void drawOnCanvas(Canvas canvas, int targetWidth, int targetHeight) {
        TextPaint paint = new TextPaint();
        paint.setColor(textColor);
        paint.setAntiAlias(true);

        // For a 600-pixel target, scale is 2, which gives padding 60, fonts from 20 to 100 and a
        // text width of 480.
        float scale = targetWidth / 300.0f;

        int padding = (int) (30 * scale);
        int minFontSize = (int) (10 * scale);
        int maxFontSize = (int) (50 * scale);
        int textWidth = targetWidth - (2 * padding);
        int maxHeight = targetHeight - (2 * padding);
        int fontSize = maxFontSize;

        // A null or empty text falls back to the app_thoughts_hows_your_day string resource.
        String text = this.text != null && this.text.length() >= 1 ? this.text : getContext().getString(R.string.app_thoughts_hows_your_day);
        StaticLayout layout;
        // Shrink the font until the text fits vertically or the minimum size is reached
        do {
            paint.setTextSize(fontSize);
            layout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            // The decrement comes after the layout is built, so the drawn font is the last size
            // tried. With a minimum of 10, the smallest size drawn is 11.
            fontSize--;
        } while ((fontSize > minFontSize) && layout.getHeight() >= maxHeight);

        int x = padding;
        // Centres the layout vertically but never above the padding. A 300-pixel target with a
        // 100-pixel layout gives y = 100, while a layout taller than the area starts at the
        // padding.
        int y = Math.max(padding, (targetHeight / 2) - (layout.getHeight() / 2));
        canvas.translate(x, y);
        layout.draw(canvas);
    }
}
