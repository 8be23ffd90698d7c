/*
 * Starts the CrashReporter library for the given application; the private constructor keeps this
 * class a static-only entry point.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Application;

import com.jalnetra.backbone.runtime.UserClass;

import fr.bravalin.androidwearcrashreport.wear.CrashReporter;

@UserClass
public class WearCrashReporting {
    private WearCrashReporting() {
        // nothing to do
    }

    public static void init(Application application) {
        CrashReporter.getInstance(application)
                .start();
    }
}
