/*
 * Shows a keyboard promo notification at most once per NOTIFICATION_TIME window. The time of the
 * last showing is kept under "KeyboardPromoShownAt" in the private "KeyboardPromo" preferences.
 * mayShowKeyboardPromoNotification checks the window and saves the new time before building a
 * notification whose single wearable action fires the install PendingIntent from
 * KeyboardPromoNotificationIntentsService. Posting and cancelling both use the same static
 * notificationId.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;

import java.util.concurrent.TimeUnit;

@UserClass
public class KeyboardPromoNotification {

    /**
     * 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so this must stay a
     * long.
     */
    public static final long NOTIFICATION_TIME = TimeUnit.DAYS.toMillis(30);  // 30 days
    /**
     * The same id is used to post and to cancel; a newer post replaces an older one rather than
     * stacking.
     */
    @FieldMetadata(field=-2302209458056272807L)
    private static int notificationId = 30001;

    public KeyboardPromoNotification() {}

    public static void removeKeyboardPromoNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.
        		getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationId);
    }

    /**
     * Shows the keyboard promo notification if it was not shown within NOTIFICATION_TIME.
      */
    public static void mayShowKeyboardPromoNotification(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("KeyboardPromo", Context.MODE_PRIVATE);

        // A default of 0 means the first call sees a difference of the whole current epoch time
        // and always shows.
        long lastShownAt = preferences.getLong("KeyboardPromoShownAt", 0);

        long now = System.currentTimeMillis();

        // The comparison is strict: exactly 30 days after the last showing does not show yet. If
        // the clock moves back, the difference is negative and nothing shows until it passes the
        // window. commit writes synchronously before the notification is built.
        if (now - lastShownAt > NOTIFICATION_TIME){

            // it is time to show the notification again. Update stored value
            preferences.edit().putLong("KeyboardPromoShownAt", now).commit();

            // And show the notification!
            showNotification(context);
        }
    }

    @MethodMetadata(method=4333592792312529229L)
    private static void showNotification(Context context) {
        PendingIntent installPendingIntent = KeyboardPromoNotificationIntentsService.getInstallKeyboardIntent(context);

        // On Android 8.0 and later the notification appears only if a channel with id "other"
        // exists.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "other")
                        .setSmallIcon(R.drawable.action_keyboard)
                        .setContentTitle(context.getString(R.string.keyboard_promo_app_name))
                        .setContentText(context.getString(R.string.keyboard_promo_message))
                        .setDefaults(Notification.DEFAULT_VIBRATE);

        // Wearable action that launches the keyboard install intent

        NotificationCompat.Action installAction = new NotificationCompat.Action.Builder(
                R.drawable.action_install,
                context.getString(R.string.keyboard_promo_app_name),
                installPendingIntent).extend( new NotificationCompat.Action.WearableExtender()
                .setHintLaunchesActivity(true)
                .setHintDisplayActionInline(true) ).build();

        // Adding the action through WearableExtender puts it on the wearable only, not among the
        // handheld actions.
        builder.extend(new NotificationCompat.WearableExtender()
                .addAction(installAction));

        NotificationManager mNotificationManager = (NotificationManager) context.
        		getSystemService(Context.NOTIFICATION_SERVICE);
		notifyAndReport( mNotificationManager, notificationId, builder.build());

    }

    /**
     * Posts first, then passes the same manager, id and notification to RT.on_notify.
     */
    private static void notifyAndReport(NotificationManager mgr, int id, Notification notification) {
   		mgr.notify(id,notification);
   		RT.on_notify(mgr,id,notification);
    }
}
