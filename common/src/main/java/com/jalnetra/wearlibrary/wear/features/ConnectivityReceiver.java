/*
 * Passes every received broadcast to the registered ConnectivityStatus protocol, which re-checks
 * connectivity; the intent's action and extras are not examined.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.wear.connection.Connection;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityStatus status = Connection.get(context, ConnectivityStatus.class);
        status.onUpdateConnectivityStatus();
    }
}
