package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.features.CompanionApp;

/**
 * How the watch app runs: standalone (it reaches its data itself, e.g. Google Photos) or as the
 * companion of the phone app.
 */
public class WatchApp {

    /**
     * True when the user chose to go on without the phone app, and in an app that is not linked
     * to a phone at all (the phone app itself, which has its data at hand).
     */
    public static boolean runStandalone(Context context) {
        return CompanionApp.isUserChoiceStandalone(context) || !Connection.isLinked(context);
    }
}
