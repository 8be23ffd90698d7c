/*
 * Reads three display preferences from the default shared preferences, each falling back to a
 * fixed default when its key has never been set.
 */
package com.jalnetra.wearphotos;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.DefaultSharedPreferences;

@UserClass
public class Settings {

    public static String getLayoutPreference(Context context) {
        SharedPreferences sharedPref = DefaultSharedPreferences.get(context);

        // Returns "foldersOnTop" until a layout is stored.
        return sharedPref.getString("account_photos_layout_preference", "foldersOnTop");
    }

    public static String getSortingPreference(Context context) {
        SharedPreferences sharedPref = DefaultSharedPreferences.get(context);

        // Returns "byDate" until a sort order is stored.
        return sharedPref.getString("account_photos_sort_preference", "byDate");
    }

    public static boolean showCameraAlwaysOnTop(Context context) {
        SharedPreferences sharedPref = DefaultSharedPreferences.get(context);

        // Defaults to true, so the camera stays on top unless the user turns it off.
        return sharedPref.getBoolean("show_camera_always_on_top", true);
    }
}
