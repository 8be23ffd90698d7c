/*
 * Tracks, inside a service, whether an activity using ActivityRunningBroadcaster is running, and
 * tells a subclass each time that changes. The constructor registers receivers for the reply,
 * resume and pause broadcasts and starts a timer, and all of them feed onChange, the only place
 * the flag is written. Resume and pause set the flag and then send a query, so any other running
 * activity can answer. A reply only ever sets the flag to true. onDestroy must be called to
 * unregister the receivers and stop the timer thread.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

import java.util.Timer;
import java.util.TimerTask;

@UserClass public abstract class ActivityRunningReceiver
{
	@FieldMetadata(field = 2547074469543981432L) private final Service service;
	@FieldMetadata(field = -3770915342978115695L) private final BroadcastReceiver runningReceiver;
	@FieldMetadata(field = 5729847056213475600L) private final BroadcastReceiver onResumeReceiver;
	@FieldMetadata(field = 4799652706637034787L) private final BroadcastReceiver onPauseReceiver;
	/**
	 * The flag starts false, so nothing is reported until a resume or a reply arrives.
	 * isActivityRunning reads it without taking the lock.
	 */
	@FieldMetadata(field = 4390816440137320109L) private volatile boolean isActivityRunning;
	private final Timer timer;

	public ActivityRunningReceiver(final Service service)
	{
		this.service = service;
		runningReceiver = new BroadcastReceiver()
		{
			@Override @MethodMetadata(method = -2167762754132987373L)
			public void onReceive(final Context context, final Intent intent)
			{
				onActivityIsRunning();
			}
		};
		service.registerReceiver(runningReceiver,
			new IntentFilter(ActivityRunningBroadcaster.SEND_RUNNING_ACTIVITY));

		onResumeReceiver = new BroadcastReceiver()
		{
			@Override @MethodMetadata(method = 2126381375469995441L)
			public void onReceive(final Context context, final Intent intent)
			{
				onActivityResume();
			}
		};
		service.registerReceiver(onResumeReceiver,
			new IntentFilter(ActivityRunningBroadcaster.SEND_ACTIVITY_ON_RESUME));

		onPauseReceiver = new BroadcastReceiver()
		{
			@Override @MethodMetadata(method = 1336202711659461728L)
			public void onReceive(final Context context, final Intent intent)
			{
				onActivityPause();
			}
		};
		service.registerReceiver(onPauseReceiver,
			new IntentFilter(ActivityRunningBroadcaster.SEND_ACTIVITY_ON_PAUSE));

		// Periodically reset the state and re-query; a running activity answers and sets it again
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override @MethodMetadata(method = -2412419276808225129L)
			public void run()
			{
				// The task runs every 5000 ms starting at once, on the timer's own thread. While
				// an activity keeps answering, each round reports false and then, once the reply
				// comes back, true again, so the subclass gets two calls per round.
				if (isActivityRunning)
				{
					onChange(false);
					service.sendBroadcast(
						new Intent(ActivityRunningBroadcaster.QUERY_RUNNING_ACTIVITIES));
				}
			}
		}, 0, 5000);
	}

	/**
	 * Called with this object's lock held, after the flag already has its new value. The subclass
	 * reads that value through isActivityRunning.
	 */
	protected abstract void onActivityRunningChange();

	public boolean isActivityRunning()
	{
		return isActivityRunning;
	}

	public void onDestroy()
	{
		service.unregisterReceiver(runningReceiver);
		service.unregisterReceiver(onResumeReceiver);
		service.unregisterReceiver(onPauseReceiver);
		timer.cancel();
	}

	@MethodMetadata(method = 4787454593034778496L)
	private void onActivityPause()
	{
		// A pause sets the flag to false before asking. If another activity is still resumed, its
		// reply sets the flag back to true.
		onChange(false);
		service.sendBroadcast(new Intent(ActivityRunningBroadcaster.QUERY_RUNNING_ACTIVITIES));
	}

	@MethodMetadata(method = 2059130103823966275L)
	private void onActivityResume()
	{
		onChange(true);
		service.sendBroadcast(new Intent(ActivityRunningBroadcaster.QUERY_RUNNING_ACTIVITIES));
	}

	@MethodMetadata(method = -5876565173073095063L)
	private void onActivityIsRunning()
	{
		onChange(true);
	}

	@MethodMetadata(method = 993755774499089400L)
	private synchronized void onChange(final boolean isActivityRunning)
	{
		// Repeated values are ignored, so duplicate broadcasts cause no extra callbacks. The timer's
		// thread and the main thread both come here, one at a time.
		if (this.isActivityRunning != isActivityRunning)
		{
			this.isActivityRunning = isActivityRunning;
			onActivityRunningChange();
		}
	}
}
