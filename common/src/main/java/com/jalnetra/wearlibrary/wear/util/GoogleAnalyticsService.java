/*
 * Sets up analytics trackers and crash reporting once at startup, but only on Android Wear 2.0 and
 * later. init creates two trackers in static fields and chains an exception reporter in front of
 * the existing default handler. getTracker then hands the trackers to callers, or an empty list if
 * init skipped setup.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.util.Log;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@UserClass
public class GoogleAnalyticsService {
    @FieldMetadata(field = 3824665344053659352L)
    private static Tracker appTracker;
    @FieldMetadata(field = -1430630491386541776L)
    private static Tracker mainTracker;
    public static void init(Context context, String trackingId) {
        // On older platforms both trackers stay null, which getTracker reports as an empty list.
        if (!VersionHelper.isAndroidWear2(context)) return;

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        appTracker = analytics.newTracker(trackingId);
        appTracker.enableAdvertisingIdCollection(true);

        mainTracker = analytics.newTracker("UA-XXXXXXXX-X");
        mainTracker.enableAdvertisingIdCollection(true);
        // The previous default handler is passed in, so uncaught exceptions are still forwarded to
        // it after being reported.
        ExceptionReporter exceptionReporter = new ExceptionReporter(mainTracker,
                Thread.getDefaultUncaughtExceptionHandler(), context);
        exceptionReporter.setExceptionParser(new StandardExceptionParser(context, null){
            @Override
            @MethodMetadata(method = -4829436333547593164L)
            public String getDescription(String threadname, Throwable exception)
            {
                // The crash description is the thread name in brackets followed by the full stack
                // trace.
                return ("["+threadname+"] "+Log.getStackTraceString(exception));
            }});
        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);

        Analytics.logAppInstalledProperties(context);
    }

    public static List<Tracker> getTracker(){
        // Trackers are only set up by init() on Android Wear 2.0 and later
        if(mainTracker == null){
            return Collections.emptyList();
        }
        // Order is fixed: the main tracker first, then the app's own tracker.
        return Arrays.asList(mainTracker, appTracker);
    }
}
