/*
 * Stand-in for Google Analytics' CampaignTrackingReceiver (its implementation is not served): a
 * plain BroadcastReceiver that takes the install referrer and records nothing.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    public CampaignTrackingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // no campaign data is stored or sent
    }
}
