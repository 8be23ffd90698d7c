package com.jalnetra.wearlibrary.wear.marketing;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.util.NotificationChannels;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;

import java.util.HashMap;
import java.util.Map;

/**
 * The watch's shop. The watch can't buy by itself: the purchase is made in the phone app, so
 * showShop asks the phone to open its shop (PhoneActivity with EXTRA_SHOW_SHOP) and shows "open on
 * phone". The phone's licence reaches the watch through LicenseState, which stays the only answer
 * to whether the full version is owned.
 * <p>
 * With no phone connected, the failure animation shows and a notification (the app's icon and
 * name) stays on the watch as a reminder; it opens the app, and goes away as soon as a request
 * reaches the phone or the licence arrives.
 */
public class WearInAppShop extends InAppShop {

    private static final String CATEGORY = "In-App Shop";

    /** Read by the phone's PhoneActivity, whose value is passed on as the shop's source. */
    private static final String EXTRA_SHOW_SHOP = "EXTRA_SHOW_SHOP";
    private static final String PHONE_ACTIVITY = ".PhoneActivity";

    private static final int NOTIFICATION_ID = 93284;

    private final Context context;
    private final int launcherIcon;
    private final int appName;

    /** The source of the last request that reached the phone, until the licence comes. */
    private String pendingSource;

    public static void init(Context context, int launcherIcon, int appName) {
        new WearInAppShop(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                launcherIcon, appName);
    }

    private WearInAppShop(Context context, int launcherIcon, int appName) {
        super();
        this.context = context;
        this.launcherIcon = launcherIcon;
        this.appName = appName;

        // LicenseState is one of the Connection features; the application adds them before init.
        if (Connection.get(context, LicenseState.class) != null) {
            LicenseState.addOnUpdateLicensedListenerListener(context, new LicenseState.OnUpdateLicensedListener() {
                @Override
                public void onUpdateLicensed() {
                    onLicenseUpdated();
                }
            });
        }
    }

    @Override
    public void showShop(final Activity activity, final String source) {
        Analytics.logEvent(activity, CATEGORY, "Show shop " + source);

        // Nothing to buy: the caller's view of the licence was older than the licence.
        if (LicenseState.isFullVersion(activity)) {
            ConfirmAnimation.showSuccess(activity);
            return;
        }

        Connection.checkConnection(activity, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean connected) {
                if (connected) {
                    pendingSource = source;
                    removeNotification();

                    Map<String, String> extras = new HashMap<String, String>();
                    extras.put(EXTRA_SHOW_SHOP, source);
                    PhoneIntents.openActivity(activity, activity.getPackageName() + PHONE_ACTIVITY, extras);
                    ConfirmAnimation.showOpenOnPhone(activity, R.string.open_on_phone);
                } else {
                    Analytics.logEvent(activity, CATEGORY, "No phone " + source);
                    ConfirmAnimation.showFailure(activity);
                    showNotification();
                }
            }
        });
    }

    /**
     * Called by LicenseState on the main thread when a licence update arrives. Only a licence that
     * LicenseState now holds ends the purchase.
     */
    private void onLicenseUpdated() {
        if (!LicenseState.isFullVersion(context)) {
            return;
        }
        removeNotification();
        if (pendingSource != null) {
            Analytics.logEvent(context, CATEGORY, "Purchased " + pendingSource);
            pendingSource = null;
            ConfirmAnimation.showSuccess(context);
        }
    }

    private void showNotification() {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NotificationChannels.OTHER_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(launcherIcon)
                .setContentTitle(context.getString(appName))
                .setContentText(context.getString(R.string.full_version_unlock))
                .setAutoCancel(true);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void removeNotification() {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
