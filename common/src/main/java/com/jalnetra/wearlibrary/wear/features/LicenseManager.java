/*
 * Keeps the watch's licensed flag in sync with the other side. Each connection sends a license
 * query, and an update reply stores the received boolean in private shared preferences and
 * notifies an optional listener on the handler's thread. isFullVersion reads that stored value,
 * defaulting to false until an update has arrived, so it works without a connection.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

public class LicenseManager implements Connection.Protocol {

    private static final String QUERY_LICENSE = "/license_query";
    private static final String UPDATE_LICENSE = "/license_update";

    public interface OnUpdateLicensedListener {
        void onUpdateLicensed();
    }

    private Context context;
    private Handler handler;
    private OnUpdateLicensedListener listener;

    /**
     * Reaches the registered instance through Connection.get and replaces any previous listener;
     * passing null stops notifications.
     */
    public static void setOnUpdateLicensedListenerListener(Context context, OnUpdateLicensedListener listener) {
        LicenseManager manager = Connection.get(context, LicenseManager.class);
        manager.listener = listener;
    }

    public void init(Context context, Connection conn) {
        this.context = context;
        this.handler = new Handler();
    }

    public void onConnected() {
        Connection.send(context, QUERY_LICENSE);
    }

    public void onDisconnected() {
    }

    public void onMessageReceived(String node, String channelName, ObjectInputStream ds) throws Exception {
        switch (channelName) {
            case UPDATE_LICENSE:
                boolean isFullVersion = ds.readBoolean();
                // commit writes synchronously, so the value is saved before the listener is
                // posted, and a listener calling isFullVersion sees the new state.
                context.getSharedPreferences("Licenses", Context.MODE_PRIVATE).edit().putBoolean("Licensed", isFullVersion).commit();

                if (listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onUpdateLicensed();
                        }
                    });
                }

                break;
        }
    }

    public void onChannelOpened(String node, String channelName, InputStream is, OutputStream os) {
    }

    public static boolean isFullVersion(Context context) {
        return context.getSharedPreferences("Licenses", Context.MODE_PRIVATE).getBoolean("Licensed", false);
    }
}
