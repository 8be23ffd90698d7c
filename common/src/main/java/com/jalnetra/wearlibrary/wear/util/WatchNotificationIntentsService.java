/*
 * Builds PendingIntents for notifications that, when fired, run this service. The service opens a
 * package's store page on the phone and shows the confirmation, the same steps as
 * CrossPromoHelper.install.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.wear.features.PhoneIntents;

import java.util.Random;

public class WatchNotificationIntentsService extends IntentService {
    private static final String EXTRA_MSG = "EXTRA_MSG";
    private static final String EXTRA_PACKAGE = "EXTRA_PACKAGE";

    public static PendingIntent getOpenGooglePlayIntent(Context context, int openInPhoneMsgId, String packageName) {
        Intent notificationIntent = new Intent(context, WatchNotificationIntentsService.class);
        notificationIntent.putExtra(EXTRA_MSG, openInPhoneMsgId);
        notificationIntent.putExtra(EXTRA_PACKAGE, packageName);
        // A random request code makes it unlikely that two intents differing only in extras share
        // one PendingIntent, which with flags 0 would keep the earlier extras.
        return PendingIntent.getService(context, new Random().nextInt(), notificationIntent, 0);
    }

    public WatchNotificationIntentsService() {
        super(WatchNotificationIntentsService.class.getName());
    }

    public WatchNotificationIntentsService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PhoneIntents.openGooglePlay(this, intent.getStringExtra(EXTRA_PACKAGE));
        // A missing message extra falls back to 0.
        ConfirmAnimation.showOpenOnPhone(this, intent.getIntExtra(EXTRA_MSG, 0));
    }
}
