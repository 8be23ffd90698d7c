/*
 * Answers ping messages from the other device and, from an Activity, checks the wearable
 * connection and shows a Toast when it is missing or the versions do not match. showToast asks
 * Connection for the connection state. On a live connection with matching versions, it sends a
 * ping and checks the versions again two seconds later. Every Toast step first checks that the
 * Activity is not destroyed, because the results arrive asynchronously.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.connection.Connection.ChannelInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.ChannelOutputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.Protocol;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

@UserClass
public class InstallStatus implements Protocol {

    /**
     * Used as the path both for incoming pings and for outgoing ones.
     */
    private static final String PING = "/ping";

    private Context context;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(String node, String path, MessageInputStream is) throws Exception {
        // Only the ping path is handled; a message on any other path is ignored.
        switch (path) {
            case PING : {
                // The reply carries no payload, only the path.
                Connection.send(context, PING);
                break;
            }
        }
    }

    @Override
    public void onChannelOpened(String node, String path, ChannelInputStream inputStream, ChannelOutputStream outputStream) throws Exception {

    }

    /**
     * Defaults to also warning when the phone is not connected.
     */
    public static void showToast(Activity activity) {
        showToast(activity, true);
    }

    /**
     * checkPhoneConnected controls only the disconnected warning; version warnings show either
     * way.
     */
    public static void showToast(final Activity activity, final boolean checkPhoneConnected) {
        Connection.checkConnection(activity, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean connected) {
                // The callback can arrive after the Activity is finished, and a Toast would then
                // use a destroyed context.
                if (activity.isDestroyed()) {
                    return;
                }
                if (!connected) {
                    // In standalone mode a missing phone is expected, so no warning is shown.
                    if (checkPhoneConnected && !WatchApp.runStandalone(activity)) {
                        Toast.makeText(activity, R.string.watch_disconnected, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (Connection.areIncompatibleVersions(activity)) {
                        // Android Wear 2 devices get their own incompatibility message.
                        if (VersionHelper.isAndroidWear2(activity)) {
                            Toast.makeText(activity, R.string.watch_version_incompatible_aw2, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, R.string.watch_version_incompatible, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Connection.send(activity, PING);
                        // check the versions again after a delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Two seconds have passed, so the Activity may have been destroyed
                                // in the meantime.
                                if (activity.isDestroyed()) {
                                    return;
                                }
                                if (Connection.areIncompatibleVersions(activity)) {
                                    if (VersionHelper.isAndroidWear2(activity)) {
                                        Toast.makeText(activity, R.string.watch_version_incompatible_aw2, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(activity, R.string.watch_version_incompatible, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 2000);
                    }
                }
            }
        });
    }
}
