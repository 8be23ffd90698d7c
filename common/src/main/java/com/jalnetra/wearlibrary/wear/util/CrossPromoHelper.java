/*
 * Launches another app if it is installed; otherwise it opens that app's store page on the phone
 * and shows an "open on phone" confirmation with the given message resource.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalnetra.wearlibrary.wear.features.PhoneIntents;

public class CrossPromoHelper {
    public static void openOrInstall(Context context, String packageName, int openInPhoneMsgId) {
        if (isInstalled(context, packageName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // The flag lets a non-Activity context start the activity; if the package has no
                // launch intent, nothing happens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            install(context, packageName, openInPhoneMsgId);
        }
    }

    public static void install(Context context, String packageName, int openInPhoneMsgId) {
        PhoneIntents.openGooglePlay(context, packageName);
        ConfirmAnimation.showOpenOnPhone(context, openInPhoneMsgId);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Existence is tested by lookup: NameNotFoundException means the package is absent,
            // and any other exception propagates.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
