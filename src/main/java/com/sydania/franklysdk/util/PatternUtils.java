/*
 * Reports whether the whole input matches Android's Patterns.WEB_URL; null gives false.
 */
package com.sydania.franklysdk.util;

import android.util.Patterns;

public class PatternUtils {
    /*
     * public
     */
    public static boolean isUrl(CharSequence src) {
        return src == null ? false : Patterns.WEB_URL.matcher(src).matches();
    }
}
