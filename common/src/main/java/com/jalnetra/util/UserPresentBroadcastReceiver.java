/*
 * Runs work only once the device is interactive. Callers pass an Intent or ContextRunnable to the
 * static helpers, which run it at once when the screen is interactive and otherwise add it to one
 * shared static list. The receiver that init registers on the application context runs that list
 * on ACTION_USER_PRESENT and then empties it. Without init, queued items wait until some
 * registered instance gets the broadcast.
 */
package com.jalnetra.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Shared by every instance and every caller; items build up here until the next user-present
	 * broadcast arrives.
	 */
	private static List<ContextRunnable> runnables = new ArrayList<ContextRunnable>();

	/**
	 * ACTION_USER_PRESENT reaches only receivers registered at run time, so the application
	 * registers one here.
	 */
	public static void init(Context context) {
		AndroidHelper.getApplicationContext(context).registerReceiver(new UserPresentBroadcastReceiver(),
				new IntentFilter(Intent.ACTION_USER_PRESENT));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			for (ContextRunnable runnable : runnables) {
				runnable.run(context);
			}
			// Emptied after running, so each queued item runs once, on the first unlock after it
			// was queued.
			runnables.clear();
		}
	}

	public static void startActivityWhenUserIsPresent(Context context, final Intent intent) {
		// The immediate start uses the application context, so the intent needs
		// FLAG_ACTIVITY_NEW_TASK, as showImage sets.
		context = AndroidHelper.getApplicationContext(context);
		if (UserPresentBroadcastReceiver.isInteractive(context)) {
			context.startActivity(intent);
		} else {
			runnables.add(new ContextRunnable() {

				@Override
				public void run(Context context) {
					context.startActivity(intent);
				}
			});
		}
	}

	public static void runWhenUserIsPresent(Context context, ContextRunnable r) {
		if (UserPresentBroadcastReceiver.isInteractive(context)) {
			r.run(context);
		} else {
			runnables.add(r);
		}
	}

	private static boolean isInteractive(Context context) {
		// PowerManager.isInteractive exists from API 20; older releases fall back to isScreenOn.
		if (Build.VERSION.SDK_INT >= 20) {
			return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isInteractive();
		} else {
			return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();			
		}
	}
}
