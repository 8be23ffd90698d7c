/*
 * Stand-in for com.google.android.wearable.playstore.PlayStoreAvailability from the Wear support
 * library (not served by any registry): a small working replacement with the members this project
 * calls. The host has no paired phone, so the Play Store on the phone is reported unavailable.
 */
package com.google.android.wearable.playstore;

import android.content.Context;

public final class PlayStoreAvailability {
    public static final int PLAY_STORE_ON_PHONE_ERROR_UNKNOWN = 0;
    public static final int PLAY_STORE_ON_PHONE_AVAILABLE = 1;
    public static final int PLAY_STORE_ON_PHONE_UNAVAILABLE = 2;

    private PlayStoreAvailability() {
    }

    /** Whether the paired phone has the Play Store: one of the PLAY_STORE_ON_PHONE_* values. */
    public static int getPlayStoreAvailabilityOnPhone(Context context) {
        return PLAY_STORE_ON_PHONE_UNAVAILABLE;
    }
}
