package com.sydania.franklysdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in one of the bundled Roboto fonts, chosen by the robotoTypeface attribute (light by
 * default).
 */
public class RobotoTextView extends TextView {

    public RobotoTextView(Context context) {
        this(context, null);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout editor has no SDK context to load the font assets from.
        if (!isInEditMode()) {
            RobotoUtils.initTypeface(this, context, attrs);
        }
    }
}
