/*
 * Handles install-referrer broadcasts. It first passes the intent on to the analytics campaign
 * receiver, then records the referrer as an analytics event. The referrer is "not set" when the
 * extra is missing or empty.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// Any failure in the campaign receiver is swallowed, so the event below is still sent.
		try {
			(new CampaignTrackingReceiver()).onReceive(context, intent);
		} catch (Throwable t) {
		}

		String referrer = "not set";
		if (intent.getExtras() != null && intent.getExtras().getString("referrer") != null
		        && !intent.getExtras().getString("referrer").isEmpty()) {
			referrer = intent.getExtras().getString("referrer");
		}

		Tracker t = GoogleAnalyticsService.getTracker();
		// Category "InstallReferrer", with the referrer string as the event action.
		t.send(new HitBuilders.EventBuilder("InstallReferrer", referrer).build());
	}
}
