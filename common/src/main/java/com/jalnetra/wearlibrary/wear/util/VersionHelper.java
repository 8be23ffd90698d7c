/*
 * Reports whether the device runs API level N or higher; the passed context is ignored.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.os.Build;

import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class VersionHelper {

    public static boolean isAndroidWear2(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
