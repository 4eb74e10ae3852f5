/*
 * Static helpers that write and read nullable booleans, dates and longs to and from a `Parcel`, as
 * a base for `Parcelable` models. Each read helper must be called in the same order as its
 * matching write helper, because the value consumes exactly the bytes its writer produced.
 */
package com.sydania.franklysdk.os;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public abstract class SimpleParcelable implements Parcelable {

    public static boolean readBoolean(final Parcel in) {
        return in.readByte() != 0;
    }

    public static Boolean readBooleanObject(final Parcel in) {
        final byte b = in.readByte();
        // Byte 2 stands for null, as written by `writeBooleanObject`; 0 reads back as false and
        // any other value as true.
        return (b == 2) ? null : Boolean.valueOf(b != 0);
    }

    public static Date readDate(final Parcel in) {
        final long time = in.readLong();
        // -1 is the null marker written by `writeDate`, so a `Date` whose time is exactly -1 ms
        // reads back as null.
        return time == -1 ? null : new Date(time);
    }

    public static Long readLongObject(final Parcel in) {
        // A flag byte of 0 means null and no long follows; otherwise the long after the flag is
        // read.
        return in.readByte() == 0 ? null : in.readLong();
    }

    public static void writeBoolean(final Parcel dest, final boolean b) {
        dest.writeByte((byte) (b ? 1 : 0));
    }

    public static void writeBooleanObject(final Parcel dest, final Boolean b) {
        if (b == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (b ? 1 : 0));
        }
    }

    public static void writeDate(final Parcel dest, final Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    public static void writeLongObject(final Parcel dest, final Long value) {
        if (value == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
