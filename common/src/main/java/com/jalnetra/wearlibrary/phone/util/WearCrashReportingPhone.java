package com.jalnetra.wearlibrary.phone.util;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;

import fr.bravalin.androidwearcrashreport.mobile.CrashReport;

/**
 * The phone's end of the watch app's crash reporting (wear.util.WearCrashReporting): crashes
 * the watch sends are logged and reported to the phone app's analytics.
 */
public class WearCrashReportingPhone {
	private static final String TAG = "WearCrashReporting";

	private WearCrashReportingPhone() {
	}

	public static void init(Application application) {
		CrashReport.getInstance(application).setOnCrashListener(new CrashReport.IOnCrashListener() {
			@Override
			public void onCrashReceived(CrashReport.CrashInfo crashInfo) {
				String description = Log.getStackTraceString(crashInfo.getThrowable());
				Log.e(TAG, "Watch crash: " + description);
				Tracker tracker = GoogleAnalyticsService.getTracker();
				if (tracker != null) {
					tracker.send(new HitBuilders.EventBuilder("Wear crash", description).build());
				}
			}
		});
	}
}
