/*
 * Holds static watch screen metrics shared by every caller in the process. init fills them from
 * display metrics and the screen configuration. onAttachedToWindow asks a view to dispatch insets.
 * The first onApplyWindowInsets overwrites the metrics with inset-based values and sets
 * hasWatchLayout, after which all three methods do nothing.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class WatchLayout {

    @FieldMetadata(field = 5086620355741152648L)
    private static boolean hasWatchLayout = false;

    public static int fullWatchScreenWidth;
    public static int fullWatchScreenHeight;
    public static boolean isRoundWatch = false;
    public static int watchChinHeight;

    public static void init(Context context) {
        if (!hasWatchLayout) {
            fullWatchScreenHeight = context.getResources().getDisplayMetrics().widthPixels;
            fullWatchScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Configuration.isScreenRound exists only from API level M, so older devices report a
            // square screen here.
            isRoundWatch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getResources().getConfiguration().isScreenRound();
        }
    }

    public static void onAttachedToWindow(View view) {
        if (!hasWatchLayout) {
            // to trigger onApplyWindowInsets, need to emulate pressing the window keys by calling requestApplyInsets
            view.requestApplyInsets();
        }
    }

    public static void onApplyWindowInsets(View view, WindowInsets insets) {
        if (!hasWatchLayout) {
            hasWatchLayout = true;
            isRoundWatch = insets.isRound();

            // sets the watch page height to avoid overlapping with the watch's logical chin
            watchChinHeight = insets.getSystemWindowInsetBottom();
            // Display height excludes the chin, so the bottom inset is added back; e.g. 290 pixels
            // plus a 30-pixel chin gives 320.
            fullWatchScreenHeight = view.getContext().getResources().getDisplayMetrics().heightPixels + insets.getSystemWindowInsetBottom();
            fullWatchScreenWidth = view.getContext().getResources().getDisplayMetrics().widthPixels;
        }
    }

}
