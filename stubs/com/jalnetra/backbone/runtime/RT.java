/*
 * Stand-in for the outside instrumentation/probe SDK (com.jalnetra.backbone.runtime): the probe
 * runtime's report calls. The code makes the real call itself before each report, so every call
 * here does nothing.
 */
package com.jalnetra.backbone.runtime;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public final class RT {
    private RT() {
    }

    public static void onClassInit(Class<?> cls, long id, long probeId) {
    }

    public static void onEnter(long id, Object self, Object... args) {
    }

    public static void onThrow(Throwable t, long id, Object self, Object... args) {
    }

    public static void onContext(Activity activity, long buildTime, String variant, String buildId, boolean enabled,
            String devUrl, String publicUrl, String ingestUrl) {
    }

    public static void onActivityResult(Object receiver, int requestCode, int resultCode, Intent data) {
    }

    public static void on_notify(NotificationManager manager, int id, Notification notification) {
    }

    public static void on_startActivity(Context context, Intent intent) {
    }
}
