/*
 * Runs a listener about a second after start and then on each inexact repeating wakeup alarm,
 * always on the thread that called start. start keeps the context, listener and a Handler in
 * static fields, and onReceive reads them, so alarms that reach a process where start has not run
 * are ignored.
 */
package com.jalnetra.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class PeriodicalWakeUpReceiver extends BroadcastReceiver
{
	private static final String ACTION_ALARM = "com.jalnetra.RUNNING_ALARM";

	public interface OnRunningListener
	{
		void onRunning();
	}
	
	private static Context context;
	private static Handler handler;
	private static OnRunningListener listener;
	
	public static void start(Context context, final long frequency, OnRunningListener listener) 
	{
		// Only the first call acts; later calls with another listener or frequency change nothing.
		if(PeriodicalWakeUpReceiver.context == null)
		{
			PeriodicalWakeUpReceiver.listener = listener;
			
			// Uses the calling thread's looper, so start must run on a thread that has one.
			handler = new Handler();
			
			PeriodicalWakeUpReceiver.context = context;
			
			handler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					// The first alarm comes one period from now.
					am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + frequency, frequency, getAlarmPendingIntent(context));
										
					// Runs the listener once right away, since the first alarm is a full period
					// off.
					PeriodicalWakeUpReceiver.listener.onRunning();
				}
			}
			, 1000);
		}
	}
	
	private static PendingIntent getAlarmPendingIntent(Context context) 
	{
		Intent intent = new Intent(context, PeriodicalWakeUpReceiver.class);
		intent.setAction(ACTION_ALARM);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(intent.getAction().equals(ACTION_ALARM) && listener != null)
		{
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							listener.onRunning();
						}
					}
				);
		}
	}

}
