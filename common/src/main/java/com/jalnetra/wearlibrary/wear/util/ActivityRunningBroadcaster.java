/*
 * Lets an activity announce its lifecycle by broadcast. onResume sends a resume intent and starts
 * answering each QUERY_RUNNING_ACTIVITIES broadcast with SEND_RUNNING_ACTIVITY. onPause sends a
 * pause intent and stops answering. Both calls use the one receiver, so they must alternate,
 * starting with onResume.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass public class ActivityRunningBroadcaster
{
	/**
	 * Sent to ask whether an activity is currently running.
	 */
	public static final String QUERY_RUNNING_ACTIVITIES = "com.jalnetra.QUERY_RUNNING_ACTIVITIES";
	/**
	 * Sent in reply to a query while the activity is running.
	 */
	public static final String SEND_RUNNING_ACTIVITY = "com.jalnetra.SEND_RUNNING_ACTIVITY";
	/**
	 * Sent when the activity is paused.
	 */
	public static final String SEND_ACTIVITY_ON_PAUSE = "com.jalnetra.SEND_ACTIVITY_ON_PAUSE";
	/**
	 * Sent when the activity is resumed.
	 */
	public static final String SEND_ACTIVITY_ON_RESUME = "com.jalnetra.SEND_ACTIVITY_ON_RESUME";

	@FieldMetadata(field = 3333648586012439760L) private final Context context;
	@FieldMetadata(field = -148035571348076944L) private final BroadcastReceiver receiver;

	public ActivityRunningBroadcaster(final Context context)
	{
		this.context = context;
		receiver = new BroadcastReceiver()
		{
			@Override @MethodMetadata(method = 775235710843123492L)
			public void onReceive(final Context context, final Intent intent)
			{
				// The reply goes through the context given to onReceive and carries no extras, so
				// a listener learns only that some activity is running.
				context.sendBroadcast(new Intent(SEND_RUNNING_ACTIVITY));
			}
		};
	}

	public void onResume()
	{
		context.sendBroadcast(new Intent(SEND_ACTIVITY_ON_RESUME));
		context.registerReceiver(receiver, new IntentFilter(QUERY_RUNNING_ACTIVITIES));
	}

	public void onPause()
	{
		context.sendBroadcast(new Intent(SEND_ACTIVITY_ON_PAUSE));
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so
		// calling onPause without an earlier onResume fails here.
		context.unregisterReceiver(receiver);
	}
}
