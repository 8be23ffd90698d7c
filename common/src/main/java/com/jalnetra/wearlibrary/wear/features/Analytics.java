/*
 * Sends analytics events over Connection: logEvent sends a category and a name on the log-event
 * channel, while every protocol callback here is empty, so no incoming message is handled.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

public class Analytics implements Connection.Protocol {
    private Context context;

    private static final String LOG_EVENT = "/analytics_log_event";

    public void init(Context context, Connection conn) {
        this.context = context;
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onMessageReceived(String node, String channelName, ObjectInputStream ds) throws Exception {
    }

    public void onChannelOpened(String node, String channelName, InputStream is, OutputStream os) {
    }

    /**
     * Static, so callers need no instance; the two strings travel as message arguments in the
     * order category, then name.
     */
    public static void logEvent(Context context, String category, String name) {
        Connection.send(context, LOG_EVENT, category, name);
    }
}
