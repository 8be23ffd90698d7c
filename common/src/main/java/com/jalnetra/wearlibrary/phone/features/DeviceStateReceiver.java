/*
 * Broadcast receiver that feeds DeviceState. User-present broadcasts become onUserPresent, and the
 * alarm action built by getAlarmPendingIntent becomes onAlaram; each call happens only when
 * Connection returns a DeviceState.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.connection.Connection;

public class DeviceStateReceiver extends BroadcastReceiver
{
    private static final String ACTION_ALARM = "com.jalnetra.wearlibrary.DEVICE_STATE_ALARM";

    /**
     * Each call builds an equal intent with request code 0 and no flags, so the alarm registered
     * through it carries exactly the action that onReceive checks for.
     */
    public static PendingIntent getAlarmPendingIntent(Context context)
    {
        Intent intent = new Intent(context, DeviceStateReceiver.class);
        intent.setAction(ACTION_ALARM);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {
            DeviceState deviceState = Connection.get(context, DeviceState.class);
            if (deviceState != null) deviceState.onUserPresent();
        }
        else if (intent.getAction().equals(ACTION_ALARM))
        {
            DeviceState deviceState = Connection.get(context, DeviceState.class);
            if (deviceState != null) deviceState.onAlaram();
        }
    }
}
