/*
 * Returns how many images the free version allows, based on when the app was first installed.
 * Installs up to the first cutoff get 50, those up to the second are split between 10 and 20 by an
 * analytics test, and later ones get 10.
 */
package com.jalnetra.wearphotos;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.util.Analytics;

@UserClass
public class FreeVersionRestriction {

    public static int getFreeImageCount(Context context) {
        // the allowance depends on when the app was first installed
        if (getInstallTime(context) <= 1461139374000L) {
            return 50;
        } else if (getInstallTime(context) <= 1464773886000L) {
            // The split test's result indexes FREE_IMAGES, which picks 10 or 20.
            return FREE_IMAGES[Analytics.SplitTest.testInt(context, "FreePhotos2", 0.5, 0.5)];
        } else {
            return FREE_IMAGES[0];
        }
    }

    private final static int[] FREE_IMAGES = new int[] {10, 20};

    private static long getInstallTime(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be found, the current time stands in as the install time.
            return System.currentTimeMillis();
        }
    }
}
