/*
 * Posts a single notification asking the user to rate the app once more than 48 hours have passed
 * since the package was first installed. init() must run first to set the notification id, icon
 * and app-name string. Until then the id stays -1 and both mayShowRateNotification and
 * removeNotification return without doing anything. A "RateShown" flag in the "Rate" preferences
 * is written before posting, so later calls return early. On Wear 2 the notification has one
 * action with a like/dislike choice list; elsewhere it has separate like and dislike actions. Both
 * use pending intents from RateNotificationIntentsService built with the caller's tag.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;

@UserClass
public class RateNotification {

    /**
     * 48 * 60 * 60 * 1000 = 172,800,000 ms, which fits in an int and is compared against a long
     * duration.
     */
    public static final int NOTIFICATION_TIME = 48 * 60 * 60 * 1000;
    /**
     * -1 marks that init() has not been called yet.
     */
    private static int notificationId = -1;
    private static int launcherIcon;
    private static int appName;

    public static void init(Context context, int notificationId, int launcherIcon, int appName) {
        RateNotification.notificationId = notificationId;
        RateNotification.launcherIcon = launcherIcon;
        RateNotification.appName = appName;
    }

    /**
     * Cancels by the same id that showNotification posts under.
     */
    public static void removeNotification(Context context) {
        if (RateNotification.notificationId != -1) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(RateNotification.notificationId);
        }
    }

    public static void mayShowRateNotification(Context context, String tag) {

        if (RateNotification.notificationId == -1) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences("Rate", Context.MODE_PRIVATE);
        // Once the flag is true, every later call returns here without checking the install time
        // again.
        if (!settings.getBoolean("RateShown", false)) {
            // Example: installed 50 hours ago gives 180,000,000 > 172,800,000, so the notification
            // shows. At 47 hours the flag stays false and a later call checks again.
            if (getInstallDuration(context) > NOTIFICATION_TIME) {
                // DO SHOW
                settings.edit().putBoolean("RateShown", true).commit();
                showNotification(context, tag);
            }
        }
    }

    @MethodMetadata(method = -670252287827399445L)
    private static void showNotification(Context context, String tag) {

        PendingIntent likePendingIntent = RateNotificationIntentsService.getLikeIntent(context, tag);
        PendingIntent dislikePendingIntent = RateNotificationIntentsService.getDislikeIntent(context, tag);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "other")
                .setSmallIcon(launcherIcon)
                .setContentTitle(context.getString(appName))
                .setContentText(context.getString(R.string.rate_message))
                .setDefaults(Notification.DEFAULT_VIBRATE);

        // Wear 2 gets one action whose remote input lists the two choices. Other versions get
        // separate buttons.
        if (VersionHelper.isAndroidWear2(context)) {
            CharSequence choices[] = new CharSequence[2];
            choices[0] = context.getString(R.string.rate_like);
            choices[1] = context.getString(R.string.rate_dislike);

            // The chosen text reaches likePendingIntent under Intent.EXTRA_TEXT. Free-form input
            // and generated replies are off, so only the two listed choices can be sent.
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(R.drawable.action_star, context.getString(R.string.rate), likePendingIntent)
                    .extend(new NotificationCompat.Action.WearableExtender()
                            .setHintLaunchesActivity(true)
                            .setHintDisplayActionInline(true)
                    )
                    .addRemoteInput(new RemoteInput.Builder(Intent.EXTRA_TEXT)
                            .setAllowFreeFormInput(false)
                            .setLabel(context.getString(R.string.rate))
                            .setChoices(choices)
                            .build()
                    )
                    .setAllowGeneratedReplies(false)
                    .build();

            notificationBuilder.extend(new NotificationCompat.WearableExtender()
                    .addAction(action)
            );
        } else {
            // Blank first action, used as the content action
            NotificationCompat.Action hand = new NotificationCompat.Action.Builder(R.drawable.empty, "", likePendingIntent)
                    .build();

            NotificationCompat.Action like = new NotificationCompat.Action.Builder(R.drawable.action_like, context.getString(R.string.rate_like), likePendingIntent)
                    .build();

            // Only this action uses the dislike intent; the other two fire the like intent.
            NotificationCompat.Action unlike = new NotificationCompat.Action.Builder(R.drawable.action_dislike, context.getString(R.string.rate_dislike), dislikePendingIntent)
                    .build();

            // Content action index 0 is the blank first action, so tapping the notification body
            // fires the like intent.
            notificationBuilder.extend(new NotificationCompat.WearableExtender()
                    .addAction(hand)
                    .setContentAction(0)
                    .addAction(like)
                    .addAction(unlike)
            );
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again under the same id replaces the earlier notification rather than adding a
        // second one.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Returns milliseconds since first install. An unknown package gives 0, which never passes the
     * 48-hour check. A clock set earlier than the install time gives a negative value, which also
     * does not pass.
     */
    @MethodMetadata(method = -1343333325880871668L)
    private static long getInstallDuration(Context context) {
        try {
            long now = System.currentTimeMillis();
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            return now - firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown install time counts as just installed
        }
        return 0;
    }
}
