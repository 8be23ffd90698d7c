package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.R;

import java.util.Random;

/**
 * Answers the keyboard promo notification's install action: the notification goes away and the
 * keyboard app's store page opens on the phone.
 */
public class KeyboardPromoNotificationIntentsService extends IntentService {
    /** The promoted keyboard app. */
    public static final String KEYBOARD_PACKAGE = "com.jalnetra.wearkeyboard";

    public static PendingIntent getInstallKeyboardIntent(Context context) {
        Intent intent = new Intent(context, KeyboardPromoNotificationIntentsService.class);
        return PendingIntent.getService(context, new Random().nextInt(), intent, 0);
    }

    public KeyboardPromoNotificationIntentsService() {
        super(KeyboardPromoNotificationIntentsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        KeyboardPromoNotification.removeKeyboardPromoNotification(this);
        CrossPromoHelper.install(this, KEYBOARD_PACKAGE, R.string.open_on_phone);
    }
}
