/*
 * Posts one notification at a wall-clock time. schedule packs the resource ids and contentIntent
 * into extras of an explicit broadcast to this class. It wraps them in a PendingIntent and sets an
 * alarm; onReceive reads them back and posts the notification. clear rebuilds a matching
 * PendingIntent to cancel the alarm and removes the posted notification. Because one fixed id is
 * used for everything, only one such notification is scheduled or shown at a time.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.util.NotificationChannels;

/**
 * One notification posted at a set time: schedule sets an alarm that reaches this receiver (it
 * must be in the manifest), which posts the notification; clear takes back both.
 */
public class AlarmNotification extends BroadcastReceiver {
	/**
	 * The PendingIntent request code and the notification id are both this value.
	 */
	private static final int NOTIFICATION_ID = 38412;

	private static final String EXTRA_SMALL_ICON = "smallIcon";
	private static final String EXTRA_MESSAGE = "message";
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_TEXT = "text";
	private static final String EXTRA_CONTENT_INTENT = "contentIntent";

	/**
	 * Posts the notification at triggerAtMillis (wall-clock time), replacing an earlier schedule.
	 * messageRes is the ticker, titleRes and textRes the notification's lines; a tap sends
	 * contentIntent.
	 */
	public static void schedule(Context context, long triggerAtMillis, int smallIconRes, int messageRes, int titleRes,
			int textRes, PendingIntent contentIntent) {
		Intent intent = new Intent(context, AlarmNotification.class);
		intent.putExtra(EXTRA_SMALL_ICON, smallIconRes);
		intent.putExtra(EXTRA_MESSAGE, messageRes);
		intent.putExtra(EXTRA_TITLE, titleRes);
		intent.putExtra(EXTRA_TEXT, textRes);
		intent.putExtra(EXTRA_CONTENT_INTENT, contentIntent);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so a sleeping device gets the broadcast when it next
		// wakes. Setting an alarm with a matching PendingIntent replaces the earlier one.
		alarmManager.set(AlarmManager.RTC, triggerAtMillis, getAlarmIntent(context, intent));
	}

	public static void clear(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// An intent without extras still matches the one from schedule, because PendingIntent
		// matching ignores extras; the component and request code are what count.
		alarmManager.cancel(getAlarmIntent(context, new Intent(context, AlarmNotification.class)));
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	private static PendingIntent getAlarmIntent(Context context, Intent intent) {
		// FLAG_UPDATE_CURRENT puts the newest extras into an existing PendingIntent, so the latest
		// schedule's resources are the ones delivered.
		return PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives 0, which getString cannot resolve, so this expects a broadcast
		// built by schedule.
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, NotificationChannels.OTHER_NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(intent.getIntExtra(EXTRA_SMALL_ICON, 0))
				.setTicker(context.getString(intent.getIntExtra(EXTRA_MESSAGE, 0)))
				.setContentTitle(context.getString(intent.getIntExtra(EXTRA_TITLE, 0)))
				.setContentText(context.getString(intent.getIntExtra(EXTRA_TEXT, 0)))
				.setContentIntent((PendingIntent) intent.getParcelableExtra(EXTRA_CONTENT_INTENT))
				.setAutoCancel(true);
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing the fixed id replaces a copy of this notification that is still shown.
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
