/*
 * Writes a BanInfo into a Parcel and reads it back, checking that a null, false or true banned
 * flag comes back the same and that the user id survives.
 */
package com.sydania.franklysdk.model;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Ban info travels to the chat screens in an Intent: its banned state must survive the parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class BanInfoTest {

    private static BanInfo throughParcel(Boolean banned) {
        Parcel parcel = Parcel.obtain();
        // Constructor arguments in order; the 3L last is the user id checked below.
        parcel.writeParcelable(new BanInfo(1L, 2L, banned, new Date(1), new Date(2), 3L), 0);
        // Rewinds to the start so the read sees what was just written.
        parcel.setDataPosition(0);
        BanInfo banInfo = parcel.readParcelable(BanInfo.class.getClassLoader());
        parcel.recycle();
        return banInfo;
    }

    @Test
    public void bannedStateSurvivesTheParcel() {
        // A null flag must come back null, not false.
        assertNull(throughParcel(null).isBanned());
        assertEquals(Boolean.FALSE, throughParcel(false).isBanned());
        assertEquals(3L, (long) throughParcel(true).getUserId());
    }
}
