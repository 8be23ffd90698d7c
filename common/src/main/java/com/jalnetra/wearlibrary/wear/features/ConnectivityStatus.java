package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.jalnetra.wearlibrary.wear.connection.Connection;

/**
 * Tracks whether the watch has a network of its own (Wi-Fi, cellular or ethernet, as opposed to
 * the phone's connection over Bluetooth) and tells the phone whenever that changes and whenever
 * the two meet.
 */
public class ConnectivityStatus implements Connection.Protocol {

    /** writeBoolean(hasWatchWifi): the watch's own network state. */
    public static final String WATCH_CONNECTIVITY = "/connectivity_watch_status";

    private Context context;
    private Boolean lastStatus;

    public ConnectivityStatus() {
        super();
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onConnected() {
        sendStatus(hasWatchWifi(context));
    }

    @Override
    public void onDisconnected() {
        // Nothing
    }

    @Override
    public void onMessageReceived(String sourceNodeId, String path, Connection.MessageInputStream inputStream) throws Exception {
        // Nothing
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String path, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
        // Nothing
    }

    /** A connectivity broadcast arrived. */
    public void onConnectivityChange() {
        onUpdateConnectivityStatus();
    }

    /** Reads the watch's network state again and tells the phone if it changed. */
    public synchronized void onUpdateConnectivityStatus() {
        boolean status = hasWatchWifi(context);
        if (lastStatus == null || lastStatus != status) {
            sendStatus(status);
        }
    }

    private synchronized void sendStatus(boolean status) {
        lastStatus = status;
        Connection.send(context, WATCH_CONNECTIVITY, status);
    }

    /** True when the watch's own active network is Wi-Fi, cellular or ethernet. */
    @SuppressWarnings("deprecation")
    public static boolean hasWatchWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
            if (capabilities != null) {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return false;
            }
            int type = info.getType();
            return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE
                    || type == ConnectivityManager.TYPE_ETHERNET;
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state is unknown: go through the phone.
            return false;
        }
    }
}
