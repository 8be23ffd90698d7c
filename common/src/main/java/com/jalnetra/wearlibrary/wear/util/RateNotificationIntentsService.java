/*
 * getLikeIntent and getDislikeIntent build PendingIntents that start this service with a like flag
 * and a tag. onHandleIntent runs on the IntentService worker thread: it settles the choice,
 * removes the notification and, for a like only, opens the store page and shows the open-on-phone
 * animation.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;

import java.util.Random;

/**
 * Answers the rate notification's actions: a like opens the app's store page on the phone, a
 * dislike only closes the notification. On Wear 2 both come through the like intent, with the
 * choice as remote input under Intent.EXTRA_TEXT.
 */
public class RateNotificationIntentsService extends IntentService {
    private static final String EXTRA_LIKE = "EXTRA_LIKE";
    private static final String EXTRA_TAG = "EXTRA_TAG";

    public static PendingIntent getLikeIntent(Context context, String tag) {
        return getIntent(context, tag, true);
    }

    public static PendingIntent getDislikeIntent(Context context, String tag) {
        return getIntent(context, tag, false);
    }

    private static PendingIntent getIntent(Context context, String tag, boolean like) {
        Intent intent = new Intent(context, RateNotificationIntentsService.class);
        intent.putExtra(EXTRA_LIKE, like);
        intent.putExtra(EXTRA_TAG, tag);
        // A random request code keeps each PendingIntent distinct, because extras don't count when
        // the system matches intents; with a fixed code and flags 0, both actions would get the
        // first PendingIntent and its extras.
        return PendingIntent.getService(context, new Random().nextInt(), intent, 0);
    }

    public RateNotificationIntentsService() {
        super(RateNotificationIntentsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing flag counts as a dislike.
        boolean like = intent.getBooleanExtra(EXTRA_LIKE, false);
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence choice = remoteInput.getCharSequence(Intent.EXTRA_TEXT);
            // Remote input overrides the flag: only text equal to the rate_like string is a like,
            // so null or any other choice just closes.
            like = choice != null && choice.toString().equals(getString(R.string.rate_like));
        }
        RateNotification.removeNotification(this);
        if (like) {
            PhoneIntents.openGooglePlay(this, getPackageName());
            ConfirmAnimation.showOpenOnPhone(this, R.string.rate);
        }
    }
}
