package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalnetra.wearlibrary.R;

/**
 * The phone app's start dialogs: what's new in this version, and once per install a word on
 * another app (the keyboard for the watch).
 */
public class WhatsNewDialog {

    private static final String PREFERENCES = "WhatsNew";
    private static final String CROSS_PROMO_SHOWN = "CrossPromoShown";

    /** The Play Store's search for the promoted app. */
    private static final String CROSS_PROMO_URL = "https://play.google.com/store/search?c=apps&q=";

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_whats_new)
                .setMessage(R.string.whats_new_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The first time only, offers the promoted app; onDone runs when the dialog goes away, or
     * at once when it was shown before.
     */
    public static void showCrossPromoOnce(final Activity activity, final Runnable onDone) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(CROSS_PROMO_SHOWN, false)) {
            onDone.run();
            return;
        }
        preferences.edit().putBoolean(CROSS_PROMO_SHOWN, true).commit();

        final String appName = activity.getString(R.string.keyboard_promo_app_name);
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage(R.string.keyboard_promo_message)
                .setPositiveButton(R.string.cross_promo_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(CROSS_PROMO_URL + Uri.encode(appName))));
                    }
                })
                .setNegativeButton(R.string.cross_promo_no_thanks, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onDone.run();
                    }
                })
                .show();
    }
}
