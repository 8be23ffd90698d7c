package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalnetra.wearlibrary.wear.features.CompanionAppAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The watch app's analytics. A hit goes to the watch's own Google Analytics trackers when
 * GoogleAnalyticsService set them up (Android Wear 2 and later, where the watch reaches the
 * network itself); otherwise it is forwarded to the phone app through CompanionAppAnalytics, which
 * reports it there. A hit goes one way only, so it is never counted twice.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    private static final String INSTALLED_PROPERTIES_CATEGORY = "App Installed";
    private static final String SPLIT_TEST_CATEGORY = "Split Test";

    /** The version code whose installed properties were last reported. */
    private static final String INSTALLED_PREFERENCES = "AnalyticsInstalled";
    private static final String REPORTED_VERSION_CODE = "ReportedVersionCode";

    public static void logEvent(Context context, String category, String action) {
        List<Tracker> trackers = GoogleAnalyticsService.getTracker();
        if (trackers.isEmpty()) {
            CompanionAppAnalytics.logEvent(context, category, action);
            return;
        }
        for (Tracker tracker : trackers) {
            tracker.send(new HitBuilders.EventBuilder(category, action).build());
        }
    }

    /**
     * Callers pass a section ("Gallery") and the page shown in it ("Show folders"): on the
     * trackers the section becomes the page path and the page its title.
     */
    public static void logPageView(Context context, String url, String pageTitle) {
        List<Tracker> trackers = GoogleAnalyticsService.getTracker();
        if (trackers.isEmpty()) {
            CompanionAppAnalytics.logPageView(context, url, pageTitle);
            return;
        }
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "pageview");
        hit.put("&dp", url.startsWith("/") ? url : "/" + url);
        hit.put("&dt", pageTitle);
        for (Tracker tracker : trackers) {
            tracker.send(hit);
        }
    }

    /**
     * Reports what is installed: the app's version, whether it is a new install or an update, the
     * store it came from, the Android version, the device and the language. Each installed version
     * is reported once. It needs only the trackers, no Connection feature, because
     * GoogleAnalyticsService.init calls it before the features are added; without trackers it does
     * nothing.
     */
    public static void logAppInstalledProperties(Context context) {
        List<Tracker> trackers = GoogleAnalyticsService.getTracker();
        if (trackers.isEmpty()) {
            return;
        }

        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package info", e);
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(INSTALLED_PREFERENCES, Context.MODE_PRIVATE);
        long versionCode = info.versionCode;
        if (prefs.getLong(REPORTED_VERSION_CODE, -1) == versionCode) {
            return;
        }
        // Stored first: a version is reported at most once, even if a send fails.
        prefs.edit().putLong(REPORTED_VERSION_CODE, versionCode).commit();

        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            // unknown package: the installer stays unknown
        }

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("Version", info.versionName + " (" + versionCode + ")");
        properties.put("Install", info.firstInstallTime == info.lastUpdateTime ? "new" : "update");
        properties.put("Installer", installer != null ? installer : "unknown");
        properties.put("Android", String.valueOf(Build.VERSION.SDK_INT));
        properties.put("Device", Build.MANUFACTURER + " " + Build.MODEL);
        properties.put("Language", Locale.getDefault().toString());

        for (Map.Entry<String, String> property : properties.entrySet()) {
            Map<String, String> hit = new HitBuilders.EventBuilder(INSTALLED_PROPERTIES_CATEGORY, property.getKey())
                    .set("&el", property.getValue())
                    .build();
            for (Tracker tracker : trackers) {
                tracker.send(hit);
            }
        }
    }

    /**
     * Split tests: each test puts the user in one variant, once, and keeps it.
     */
    public static class SplitTest {

        private static final String PREFERENCES = "SplitTest";

        private static final Random random = new Random();

        /**
         * Returns the user's variant of the test: an index into weights, from 0 to
         * weights.length - 1. On the first call the variant is drawn with the given weights (they
         * need not add up to 1), stored and reported; later calls return the stored variant. A
         * stored variant that no longer fits weights is drawn again. Without weights, or with
         * weights that add up to nothing, the answer is 0 and nothing is stored.
         */
        public static synchronized int testInt(Context context, String testName, double... weights) {
            double total = 0;
            for (double weight : weights) {
                if (weight > 0) {
                    total += weight;
                }
            }
            if (total <= 0) {
                return 0;
            }

            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            int stored = prefs.getInt(testName, -1);
            if (stored >= 0 && stored < weights.length) {
                return stored;
            }

            int variant = 0;
            double draw = random.nextDouble() * total;
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] <= 0) {
                    continue;
                }
                variant = i;
                draw -= weights[i];
                if (draw < 0) {
                    break;
                }
            }
            prefs.edit().putInt(testName, variant).commit();

            report(context, testName, variant);
            return variant;
        }

        private static void report(Context context, String testName, int variant) {
            List<Tracker> trackers = GoogleAnalyticsService.getTracker();
            if (trackers.isEmpty()) {
                CompanionAppAnalytics.logSplitTestSetInt(context, testName, variant);
                return;
            }
            Map<String, String> hit = new HitBuilders.EventBuilder(SPLIT_TEST_CATEGORY, testName)
                    .set("&el", String.valueOf(variant))
                    .build();
            for (Tracker tracker : trackers) {
                tracker.send(hit);
            }
        }
    }
}
