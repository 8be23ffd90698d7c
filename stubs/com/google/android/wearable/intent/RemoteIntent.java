/*
 * Stand-in for com.google.android.wearable.intent.RemoteIntent from the Wear support library (not
 * served by any registry): a small working replacement with the members this project calls. It
 * would start an activity on a paired device; the host has no paired device (no other node), so
 * every request is answered with RESULT_FAILED.
 */
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

public final class RemoteIntent {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    private RemoteIntent() {
    }

    /** Asks the paired device to start {@code intent}; the outcome goes to the receiver. */
    public static void startRemoteActivity(Context context, Intent intent,
            ResultReceiver resultReceiver) {
        if (intent == null) {
            throw new IllegalArgumentException("intent must not be null");
        }
        // No other node to send the intent to.
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_FAILED, null);
        }
    }
}
