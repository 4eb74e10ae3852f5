/*
 * Check box whose button drawable is wrapped in a TintDrawableWrapper built from a tint color list
 * and blend mode read from XML. setButtonDrawable keeps the unwrapped drawable and hands the
 * wrapped one to the superclass, and getButtonDrawable returns the unwrapped one, so re-applying
 * it never stacks wrappers. init reads the attributes and then re-applies the current drawable so
 * the tint takes effect.
 */
package com.sydania.franklysdk.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.sydania.franklysdk.R;

/**
 * CheckBox to set and maintain the tint color easily in backward compatible way.
 */
public class TintCheckBox extends CheckBox {

    /**
     * Used when the XML gives a tint color but no mode.
     */
    private PorterDuff.Mode buttonTintMode = PorterDuff.Mode.SRC_ATOP;
    private ColorStateList buttonTintList = null;

    /**
     * Must stay without an initializer: a call to the overridden setButtonDrawable from the
     * superclass constructor runs before field initializers, and an initializer would wipe the
     * drawable stored then.
     */
    private Drawable buttonDrawable;

    public TintCheckBox(Context context) {
        // Without attributes init is skipped, so the drawable is never tinted.
        super(context);
    }

    public TintCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TintCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        final TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.TintCheckBox);

        if (attributeArray.hasValue(R.styleable.TintCheckBox_buttonTintMode)) {
            final int tintModeValue = attributeArray.getInt(R.styleable.TintCheckBox_buttonTintMode, -1);
            buttonTintMode = TintUtils.parseTintMode(tintModeValue, buttonTintMode);
        }

        if (attributeArray.hasValue(R.styleable.TintCheckBox_buttonTint)) {
            buttonTintList = attributeArray.getColorStateList(R.styleable.TintCheckBox_buttonTint);
        }

        attributeArray.recycle();

        // Re-applies the drawable stored during construction now that the tint list and mode are
        // known.
        setButtonDrawable(getButtonDrawable());
    }

    @Override
    public Drawable getButtonDrawable() {
        return buttonDrawable;
    }

    @Override
    public void setButtonDrawable(Drawable buttonDrawable) {
        this.buttonDrawable = buttonDrawable;

        // A null drawable, or no tint list, passes through unwrapped.
        if (buttonTintList != null && buttonDrawable != null) {
            buttonDrawable = new TintDrawableWrapper(buttonDrawable, buttonTintList, buttonTintMode);
        }

        super.setButtonDrawable(buttonDrawable);
    }
}
