/*
 * Stand-in for Google Analytics' GoogleAnalytics entry point (its implementation is not served):
 * a plain stand-in that hands out trackers which drop every hit.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** Returns the one instance for the process, created on first use. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context app = context != null ? context.getApplicationContext() : null;
            instance = new GoogleAnalytics(app != null ? app : context);
        }
        return instance;
    }

    /** Returns a new tracker for the given tracking id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
