/*
 * Keeps the last seen versionCode in the "WhatsNew" preferences and stores the current one on
 * every call. The notification is posted only when a stored value exists and differs from the
 * current one. A first install or an unchanged version posts nothing.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.util.NotificationChannels;
import com.jalnetra.wearlibrary.R;

/**
 * After an update of the app, a notification tells what's new; it sends contentIntent. init runs
 * at each start of the app and compares the version with the one it saw last.
 */
public class WhatsNewNotification {

    /**
     * This is the same preferences file that WhatsNewDialog uses; the two classes keep different
     * keys in it.
     */
    private static final String PREFERENCES = "WhatsNew";
    private static final String VERSION_CODE = "VersionCode";

    public static void init(Context context, int notificationId, int smallIconRes, int appNameRes,
                            PendingIntent contentIntent) {
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, nothing is stored and nothing is shown.
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // With a stored 12 and an installed 13, updated is true; with 13 and 13 it is false; with
        // no key at all it is false. A lower version also counts, since only inequality is tested.
        boolean updated = preferences.contains(VERSION_CODE) && preferences.getInt(VERSION_CODE, 0) != versionCode;
        // The new version is saved before posting, so each version change gives one notification.
        // commit writes at once.
        preferences.edit().putInt(VERSION_CODE, versionCode).commit();
        // A first install is no update.
        if (!updated) {
            return;
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NotificationChannels.OTHER_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(smallIconRes)
                .setContentTitle(context.getString(appNameRes))
                .setContentText(context.getString(R.string.whats_new_notification_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The caller's notificationId decides what this replaces: a later notify with the same id
        // overwrites it.
        notificationManager.notify(notificationId, builder.build());
    }
}
