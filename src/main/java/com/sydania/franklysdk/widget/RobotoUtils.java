/*
 * Applies one of four bundled Roboto font files to text views, chosen by a robotoTypeface XML
 * attribute. initTypeface reads the attribute, obtainTypeface returns the cached Typeface for an
 * index, and createTypeface loads the file from assets the first time it is needed. Loaded
 * typefaces are held in a static array shared by every caller for the life of the process.
 */
package com.sydania.franklysdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sydania.franklysdk.FranklySdk;
import com.sydania.franklysdk.R;

public class RobotoUtils {

    /**
     * These values double as indexes into typefaces, so they must stay distinct and within 0 to 3.
     */
    public static final int ROBOTO_LIGHT = 0;
    public static final int ROBOTO_BOLD = 1;
    public static final int ROBOTO_MEDIUM = 2;
    public static final int ROBOTO_REGULAR = 3;

    private static final Typeface[] typefaces = new Typeface[4];

    public static void initTypeface(TextView textView, Context context, AttributeSet attrs) {

        Typeface typeface;
        // Views built in code pass no attributes and get ROBOTO_LIGHT, as do views whose XML omits
        // robotoTypeface.
        if (attrs != null) {
            final TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);

            if (attributeArray.hasValue(R.styleable.RobotoTextView_robotoTypeface)) {
                final int typefaceValue = attributeArray.getInt(R.styleable.RobotoTextView_robotoTypeface, ROBOTO_LIGHT);
                typeface = RobotoUtils.obtainTypeface(typefaceValue);
            } else {
                typeface = RobotoUtils.obtainTypeface(ROBOTO_LIGHT);
            }

            attributeArray.recycle();
        } else {
            typeface = RobotoUtils.obtainTypeface(ROBOTO_LIGHT);
        }

        // OR adds subpixel positioning while keeping the paint flags already set on the view.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        textView.setTypeface(typeface);
    }

    /**
     * Loads Roboto Typeface if needed.
     */
    public static Typeface obtainTypeface(int typefaceValue) {
        // Values outside 0 to 3 throw ArrayIndexOutOfBoundsException here, before createTypeface
        // is reached.
        Typeface typeface = typefaces[typefaceValue];
        if (typeface == null) {
            typeface = createTypeface(typefaceValue);
            typefaces[typefaceValue] = typeface;
        }
        return typeface;
    }

    /**
     * Loads Roboto Typeface.
     *
     * @param index {@link #ROBOTO_LIGHT}, {@link #ROBOTO_BOLD}, {@link #ROBOTO_MEDIUM}, {@link #ROBOTO_REGULAR}
     */
    private static Typeface createTypeface(int index) throws IllegalArgumentException {
        String typefacePath;

        switch (index) {
            case ROBOTO_LIGHT:
                typefacePath = "fonts/Roboto-Light.ttf";
                break;
            case ROBOTO_BOLD:
                typefacePath = "fonts/Roboto-Bold.ttf";
                break;
            case ROBOTO_MEDIUM:
                typefacePath = "fonts/Roboto-Medium.ttf";
                break;
            case ROBOTO_REGULAR:
                typefacePath = "fonts/Roboto-Regular.ttf";
                break;
            default:
                throw new IllegalArgumentException("Unknown 'robotoTypefaceValue' attribute value " + index);
        }
        // Assets come from the SDK's application context, so the result does not depend on the
        // context of the view that asked.
        return Typeface.createFromAsset(FranklySdk.getApplicationContext().getAssets(), typefacePath);
    }
}
