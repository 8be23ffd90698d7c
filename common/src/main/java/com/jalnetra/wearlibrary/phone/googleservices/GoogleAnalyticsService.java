package com.jalnetra.wearlibrary.phone.googleservices;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

/**
 * The phone app's analytics: one tracker for the app's tracking id, which also reports the app's
 * crashes. The watch has its own (wear.util.GoogleAnalyticsService).
 */
public class GoogleAnalyticsService {
	private static Tracker tracker;

	public static void init(Context context, String trackingId) {
		tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
		tracker.enableAdvertisingIdCollection(true);

		// Wraps the current default handler, so a crash is reported and then passed on.
		ExceptionReporter exceptionReporter = new ExceptionReporter(tracker,
				Thread.getDefaultUncaughtExceptionHandler(), context);
		exceptionReporter.setExceptionParser(new StandardExceptionParser(context, null) {
			@Override
			public String getDescription(String threadName, Throwable exception) {
				return "[" + threadName + "] " + Log.getStackTraceString(exception);
			}
		});
		Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
	}

	/**
	 * The tracker init made; null before init.
	 */
	public static Tracker getTracker() {
		return tracker;
	}
}
