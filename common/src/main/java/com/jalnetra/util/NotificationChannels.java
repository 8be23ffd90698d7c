/*
 * Registers the app's default notification channel with the system, so that notifications can be
 * posted to it on Android 8.0 and later.
 */
package com.jalnetra.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class NotificationChannels {

	public static final String OTHER_NOTIFICATION_CHANNEL_ID = "other";

	public static void init(Context context) {
		// init default notification channel
		createChannel(context, OTHER_NOTIFICATION_CHANNEL_ID, "Other notifications",
				"All other notifications", NotificationManager.IMPORTANCE_DEFAULT);
	}

	@MethodMetadata(method = 282192110073615897L)
	protected static void createChannel(Context context, String id, String name, String descrption, int importance) {
		// Channels exist only from API 26 (O); on older versions this does nothing, and
		// notifications there are not tied to a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(id, name, importance);
			channel.setDescription(descrption);
			// Creating a channel whose id already exists does not make a duplicate, so init can be
			// called on every start.
			notificationManager.createNotificationChannel(channel);
		}
	}
}
