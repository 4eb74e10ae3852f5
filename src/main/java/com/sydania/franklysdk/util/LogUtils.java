/*
 * Every call compares its fixed priority with one static threshold shared by the whole process,
 * and anything below it is dropped before reaching android.util.Log. Each priority has four
 * overloads, taking either a tag string or a Class whose simple name becomes the tag, with or
 * without a Throwable.
 */
package com.sydania.franklysdk.util;

import android.util.Log;

/**
 * Wraps <code>android.util.Log</code> to provide a settable minimum log level and the utility of
 * getting the tag from a <code>Class</code>.
 *
 * @see Log
 */
public class LogUtils {
    /**
     * Android's priority constants rise from VERBOSE to ASSERT, which lets a plain integer
     * comparison act as the threshold. At the default WARN, w, e and wtf pass while v, d and i are
     * dropped.
     */
    private static int level = Log.WARN;

    private LogUtils() {
        // private constructor to prevent instantiation
    }

    /**
     * Any int is accepted: a value above Log.ASSERT silences even wtf, and one below Log.VERBOSE
     * lets everything through.
     */
    public static void setLevel(int level) {
        LogUtils.level = level;
    }

    public static void setVerbose(boolean verbose) {
        // Turning verbose off sets WARN, not whatever level was set before.
        setLevel(verbose ? Log.VERBOSE : Log.WARN);
    }

    public static boolean isLoggable(int level) {
        // With the threshold at INFO, isLoggable(DEBUG) is false and isLoggable(WARN) is true.
        // Only this threshold is checked, not android.util.Log.isLoggable for the tag.
        return level >= LogUtils.level;
    }

    public static String getTag(Class<?> clazz) {
        // A null class gives a null tag, and a nested class yields only its own name, without the
        // outer class.
        return clazz == null ? null : clazz.getSimpleName();
    }

    public static void v(String tag, String msg) {
        // Verbose output needs setVerbose(true) or setLevel at VERBOSE.
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, msg, tr);
        }
    }

    public static void v(Class<?> tagClass, String msg) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(getTag(tagClass), msg);
        }
    }

    public static void v(Class<?> tagClass, String msg, Throwable tr) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(getTag(tagClass), msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        // Debug passes only with the threshold at DEBUG or lower, so it is dropped at the default.
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, msg, tr);
        }
    }

    public static void d(Class<?> tagClass, String msg) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(getTag(tagClass), msg);
        }
    }

    public static void d(Class<?> tagClass, String msg, Throwable tr) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(getTag(tagClass), msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        // Info is likewise dropped at the default WARN threshold.
        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg, tr);
        }
    }

    public static void i(Class<?> tagClass, String msg) {
        if (isLoggable(Log.INFO)) {
            Log.i(getTag(tagClass), msg);
        }
    }

    public static void i(Class<?> tagClass, String msg, Throwable tr) {
        if (isLoggable(Log.INFO)) {
            Log.i(getTag(tagClass), msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, msg, tr);
        }
    }

    public static void w(Class<?> tagClass, String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w(getTag(tagClass), msg);
        }
    }

    public static void w(Class<?> tagClass, String msg, Throwable tr) {
        if (isLoggable(Log.WARN)) {
            Log.w(getTag(tagClass), msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }

    public static void e(Class<?> tagClass, String msg) {
        if (isLoggable(Log.ERROR)) {
            Log.e(getTag(tagClass), msg);
        }
    }

    public static void e(Class<?> tagClass, String msg, Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.e(getTag(tagClass), msg, tr);
        }
    }

    public static void wtf(String tag, String msg) {
        // wtf is gated at ASSERT, the highest priority, so only a threshold above ASSERT
        // suppresses it.
        if (isLoggable(Log.ASSERT)) {
            Log.wtf(tag, msg);
        }
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.ASSERT)) {
            Log.wtf(tag, msg, tr);
        }
    }

    public static void wtf(Class<?> tagClass, String msg) {
        if (isLoggable(Log.ASSERT)) {
            Log.wtf(getTag(tagClass), msg);
        }
    }

    public static void wtf(Class<?> tagClass, String msg, Throwable tr) {
        if (isLoggable(Log.ASSERT)) {
            Log.wtf(getTag(tagClass), msg, tr);
        }
    }
}
