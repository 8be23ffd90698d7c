/*
 * Runs this service in the foreground while it is enabled and none of the app's activities is
 * resumed. All state is static and shared by the methods, so init must run before enable, since
 * enable reads the activity stack. The lifecycle callbacks registered by init track resumed
 * activities and call start when the last one pauses. start and disable each act after a
 * one-second delay, and the delayed code checks the started flag again, so a quick opposite call
 * cancels the pending action. The starter activity starts the service, and onCreate goes to the
 * foreground only if started is still set.
 */
package com.jalnetra.wearlibrary.wear.foregroundservice;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.backbone.runtime.UserClass;

import java.util.Stack;

@UserClass
public class GenericForegroundService extends Service {
    /**
     * String resource ids, resolved with getString in onCreate when the notification is built.
     */
    private static int notificationTitle;
    private static int notificationText;
    /**
     * The value -1 means no icon was given, and onCreate then never calls startForeground.
     */
    private static int notificationIcon = -1;
    private static String notificationChannelId;

    /**
     * Activities that are resumed right now; an empty stack means none of the app's screens is in
     * front.
     */
    private static Stack<Activity> activityStack;
    /**
     * The caller's request, set by enable and cleared by disable.
     */
    private static boolean enabled;
    /**
     * Set when a start is pending or the service should run; the delayed runnables read it again
     * before acting.
     */
    private static boolean started;

    /**
     * Finds this class among the running services by class name and returns its foreground flag,
     * or false if it is not running.
     */
    public static boolean isRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GenericForegroundService.class.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }

        return false;
    }

    public static void init(Context context, int notificationTitle, int notificationText, int notificationIcon, String notificationChannelId) {
        GenericForegroundService.notificationTitle = notificationTitle;
        GenericForegroundService.notificationText = notificationText;
        GenericForegroundService.notificationIcon = notificationIcon;
        GenericForegroundService.notificationChannelId = notificationChannelId;

        activityStack = new Stack<>();

        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resumed activity is pushed here and removed again when it pauses.
                activityStack.push(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The activity is removed by identity rather than popped, so it leaves the stack
                // wherever it sits.
                activityStack.remove(activity);
                // The service is started only when it is enabled and the last resumed activity has
                // paused.
                if (enabled && activityStack.empty()) {
                    start(context);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // If disable cleared the flag before creation, the service stops itself and shows no
        // notification.
        if (!started) {
            stopSelf();
        }
        else {
            if (notificationIcon != -1) {
                Intent intent = new Intent(GenericForegroundService.this, GenericForegroundServiceNotificationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Tapping the notification opens an activity that finishes at once.
                PendingIntent pendingIntent = PendingIntent.getActivity(GenericForegroundService.this, 0, intent, 0);
                Notification notification = new NotificationCompat.Builder(GenericForegroundService.this, notificationChannelId)
                    .setContentTitle(getResources().getString(notificationTitle))
                    .setContentText(getResources().getString(notificationText))
                    .setSmallIcon(notificationIcon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(false)
                    .build();
                startForeground(3213, notification);
            }
        }
    }

    public static void enable(Context context) {
        // This runs only on Android O or later and only when not already enabled, so a second
        // enable does nothing.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !enabled) {
            enabled = true;

            // With an activity on screen, start is left to the pause callback.
            if (activityStack.empty()) {
                start(context);
            }
        }
    }

    private static void start(Context context) {
        if (!started) {
            started = true;

            // Example: with start at t=0 and disable at t=0.5 s, started is false at t=1 s and
            // nothing is launched.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (started) {
                        GenericForegroundServiceStarterActivity.start(context);
                    }
                }
            }, 1000);
        }
    }

    public static void disable(Context context) {
        if (enabled) {
            enabled = false;

            if (started) {
                started = false;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A start that came in during the delay set started again, so the service
                        // is left running.
                        if (!started) {
                            context.stopService(new Intent(context, GenericForegroundService.class));
                        }
                    }
                }, 1000);
            }
        }
    }
}
