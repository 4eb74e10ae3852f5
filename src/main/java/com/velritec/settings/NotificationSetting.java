/*
 * Holds one notification switch as a fixed key and label plus a mutable on/off flag, and can be
 * passed between Android components as a Parcelable. writeToParcel and CREATOR must keep the same
 * field order: key, label, then the flag as an int.
 */
package com.velritec.settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One push notification switch of the user's settings: the server's key, its label and whether it
 * is on.
 */
public class NotificationSetting implements Parcelable {
    private final String key;
    private final String label;
    /**
     * This is the only field that can change after construction. An object rebuilt from a parcel
     * is a new instance, so it does not follow later setEnabled calls on the original.
     */
    private boolean enabled;

    public NotificationSetting(String key, String label, boolean enabled) {
        this.key = key;
        this.label = label;
        this.enabled = enabled;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(label);
        // The flag is written as 1 or 0, and createFromParcel treats any nonzero int as true.
        out.writeInt(enabled ? 1 : 0);
    }

    public static final Parcelable.Creator<NotificationSetting> CREATOR = new Parcelable.Creator<NotificationSetting>() {
        public NotificationSetting createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in the order
            // writeToParcel wrote them: key, label, flag.
            return new NotificationSetting(in.readString(), in.readString(), in.readInt() != 0);
        }

        public NotificationSetting[] newArray(int size) {
            return new NotificationSetting[size];
        }
    };
}
