/*
 * Sends subject, text and a phone file path to a fixed companion package through ACTION_SEND. If
 * that package has no matching activity, it falls back to the store-install flow with that
 * package's install message. Both methods follow the same steps and differ only in the target
 * package and message.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.jalnetra.wearlibrary.R;

public class WearAppIntents {
    public static void shareMessage(Activity parent, String subject, String text, String phoneFilePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.jalnetra.wearmessages");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The path travels under the custom key EXTRA_PHONE_FILE, which the receiving package must
        // read by the same string.
        intent.putExtra(EXTRA_PHONE_FILE, phoneFilePath);

        try {
            parent.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException is taken to mean the package is not installed, so the user
            // is sent to install it.
            CrossPromoHelper.install(parent, "com.jalnetra.wearmessages", R.string.install_wearmessages);
        }
    }

    public static void shareMail(Activity parent, String subject, String text, String phoneFilePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.jalnetra.wearmail");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(EXTRA_PHONE_FILE, phoneFilePath);

        try {
            parent.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CrossPromoHelper.install(parent, "com.jalnetra.wearmail", R.string.install_wearmail);
        }
    }

    /**
     * Extra key shared by both share methods for the phone file path.
     */
    public static String EXTRA_PHONE_FILE = "EXTRA_PHONE_FILE";
}
