/*
 * Receives a broadcast and only writes a debug log line, reporting method entry and any thrown
 * error to RT when the static flags are set.
 */
package com.jalnetra.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class BootReceiver extends BroadcastReceiver
{
	/**
	 * While these flags are false, the constructor and onReceive skip the matching RT calls.
	 */
	@OnEnterToggle
	static private boolean $ON_ENTER_TOGGLE;
	@OnThrowToggle
	static private boolean $ON_THROW_TOGGLE;

	public BootReceiver() {
		super();
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(377402150485879288L, null);}
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 377402150485879288L, null);}
			// Rethrowing after the report keeps the original failure visible to the caller.
			throw $ae$;
		}
	}

	static {RT.onClassInit(BootReceiver.class, -3346925905108896549L, -3346925905108896549L);}

	@Override
	public void onReceive ( Context context, Intent intent )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-1480798402139639272L, this, context, intent);}
			// The intent is not checked, so every delivered broadcast logs this same line.
			Log.d("BootReceiver", "Boot received");
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -1480798402139639272L, this, context, intent);}
			throw $ae$;
		}
	}
}
