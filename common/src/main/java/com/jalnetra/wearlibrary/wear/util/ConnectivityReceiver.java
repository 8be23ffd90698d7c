/*
 * Forwards every connectivity-change broadcast to the ConnectivityStatus feature obtained from
 * Connection, once init has registered a receiver on a context.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;

@UserClass
public class ConnectivityReceiver extends BroadcastReceiver {

    public ConnectivityReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        Connection.get(context, ConnectivityStatus.class).onConnectivityChange();
    }

    /**
     * Registration is dynamic and keeps no reference to the receiver, so each call adds another
     * receiver and each change is then delivered once per call.
     */
    public static void init(Context context) {
        context.registerReceiver(new ConnectivityReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

}
