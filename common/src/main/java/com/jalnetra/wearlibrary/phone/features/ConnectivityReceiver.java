/*
 * Broadcast receiver that, for every broadcast it receives, gets the ConnectivityStatus protocol
 * from Connection and reports a connectivity change to it.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.connection.Connection;

public class ConnectivityReceiver extends BroadcastReceiver
{
    public ConnectivityReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityStatus connectivityStatus = Connection.get(context, ConnectivityStatus.class);
        connectivityStatus.onConnectivityChange();
    }
}
