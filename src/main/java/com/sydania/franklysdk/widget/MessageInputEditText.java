/*
 * Text input that switches between the soft keyboard and a separate sticker panel view, trying to
 * keep only one of them on screen at a time. It infers the keyboard's height from its own size:
 * onMeasure records the tallest height seen at the current width and treats any shortfall as the
 * keyboard. toggleInputMethod, touches and the Back key change which panel is shown, and each
 * change is reported through OnInputMethodListener. A sticker request made while the keyboard is
 * open is deferred to the next measure pass, where the panel is sized to the keyboard's height.
 * setStickerPanel must be called before the view is measured, and setInputMethodChangedListener
 * before it is touched.
 */
package com.sydania.franklysdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class MessageInputEditText extends EditText {

    private InputMethodManager inputMethodManager;
    private int lastWidth = 0;
    private int heightWithoutSticker = 0;
    private int softInputHeight = 0;
    private View stickerPanel;
    private int stickerPanelHeightDefault;
    private boolean pendingShowStickerPanel = false;

    private OnInputMethodListener inputListener;

    public MessageInputEditText(Context context) {
        super(context);
        init(context);
    }

    public MessageInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MessageInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returning false lets the EditText still handle the touch normally, so touching the text
        // always hides the sticker panel and reports the keyboard as the active input.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                invisibleStickerInput();
                inputListener.onInputMethodChanged(false, true);
                return false;
            }
        });
    }

    public void setInputMethodChangedListener(OnInputMethodListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setStickerPanel(View stickerPanel) {
        this.stickerPanel = stickerPanel;

        // Kept as given, so MATCH_PARENT and WRAP_CONTENT stay what they are.
        stickerPanelHeightDefault = stickerPanel.getLayoutParams().height;
    }

    /**
     * Toggles inputMethod by stickerPanel and softInput.
     */
    public void toggleInputMethod() {
        if (stickerPanel.getVisibility() != View.VISIBLE) {
            if (softInputShown()) {
                hideSoftInput();

                // The keyboard is still open, so the panel is not shown yet: the next onMeasure
                // sizes it to the keyboard height measured then, or to its default height if none
                // is left, and shows it.
                pendingShowStickerPanel = true;
                inputListener.onInputMethodChanged(true, false);
            } else {
                showStickerInput();

                inputListener.onInputMethodChanged(true, false);
            }
        } else {
            // INVISIBLE rather than GONE keeps the panel's place in the layout while the keyboard
            // opens.
            invisibleStickerInput();
            showSoftInput();

            inputListener.onInputMethodChanged(false, true);
        }
    }

    private void showStickerInput() {
        stickerPanel.setVisibility(View.VISIBLE);
    }

    private void hideStickerInput() {
        stickerPanel.setVisibility(View.GONE);
    }

    private void invisibleStickerInput() {
        if (stickerPanel.getVisibility() == View.VISIBLE) {
            stickerPanel.setVisibility(View.INVISIBLE);
        }
    }

    private void showSoftInput() {
        inputMethodManager.showSoftInput(this, 0);
    }

    private void hideSoftInput() {
        if (!isInEditMode()) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * True only after a measure pass has found this view shorter than its tallest height at the
     * current width.
     */
    private boolean softInputShown() {
        return softInputHeight > 0;
    }

    private boolean stickerShown() {
        return stickerPanel.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isInEditMode()) {
            return;
        }

        // Sizes come from the specs the parent offers, not from the result of super.onMeasure.
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED height carries no usable size, so it must not feed the baseline.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }

        if (lastWidth != measuredWidth) {
            // width changed: take the new height as the height without any input panel
            lastWidth = measuredWidth;
            heightWithoutSticker = measuredHeight;
            // lastWidth starts at 0, so the first measure with a real width also lands here and
            // closes both panels to start from a known state.
            hideSoftInput();
            hideStickerInput();
        } else {
            // Keeps the tallest height seen, e.g. 1000 then 600 leaves 1000.
            heightWithoutSticker = Math.max(heightWithoutSticker, measuredHeight);
        }

        // Captured before softInputHeight is updated, so the change from no keyboard to keyboard
        // can be detected below.
        final boolean preSoftInputShown = softInputShown();
        // E.g. a baseline of 1000 and a measured 600 give 400, read as an open keyboard; back at
        // 1000 it is 0.
        softInputHeight = heightWithoutSticker - measuredHeight;

        if (pendingShowStickerPanel) {
            pendingShowStickerPanel = false;

            ViewGroup.LayoutParams stickerPanelLayoutParams = stickerPanel.getLayoutParams();
            // Matches the panel to the keyboard it replaces; with no keyboard measured it falls
            // back to the height saved by setStickerPanel.
            stickerPanelLayoutParams.height = softInputShown() ? softInputHeight : stickerPanelHeightDefault;
            stickerPanel.setLayoutParams(stickerPanelLayoutParams);

            showStickerInput();
        } else if (!preSoftInputShown && softInputShown()) {
            hideStickerInput();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs before the input method sees Back, so a Back press while the sticker panel shows
        // only closes the panel and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && stickerShown()) {
            hideStickerInput();
            inputListener.onInputMethodChanged(false, false);
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnInputMethodListener {
        void onInputMethodChanged(boolean stickerShowing, boolean softInputShowing);
    }
}
