/*
 * Foreground service that shows a low-priority notification naming the cast device for as long as
 * it runs; tapping the notification returns to the given activity. start stores the device name
 * and the activity class in static fields before starting the service, because onCreate reads them
 * from there rather than from the Intent. stop ends the service and, with it, the notification.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.jalnetra.wearlibrary.R;

public class ChromecastService extends Service
{
    private static String deviceName;
    private static Class  castActivity;

    public static void start(Context context, String deviceName, Class castActivity)
    {
        ChromecastService.deviceName = deviceName;
        ChromecastService.castActivity = castActivity;
        Intent intent = new Intent(context, ChromecastService.class);
        context.startService(intent);
    }

    public static void stop(Context context)
    {
        Intent intent = new Intent(context, ChromecastService.class);
        context.stopService(intent);
    }

    @Override public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Not restarted after the system kills the process: the device name and castActivity that
     * onCreate needs are gone with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY;
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
    }

    @Override public void onCreate()
    {
        super.onCreate();

        final Intent notificationIntent = new Intent(this, castActivity);
        // SINGLE_TOP with CLEAR_TOP brings an existing castActivity to the front and drops the
        // activities above it instead of opening a second copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final PendingIntent pendIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notice = new Notification.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_cast_dark)
                .setTicker(deviceName)
                .setContentTitle(deviceName)
                .setContentText(deviceName)
                .setContentIntent(pendIntent)
                .build();

        // The priority field exists only from API 16, hence the version check; the minimum
        // priority ranks the notification lowest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) notice.priority = Notification.PRIORITY_MIN;

        // The notification is bound to the service and stays shown until the service stops.
        startForeground(53453454, notice);
    }
}
