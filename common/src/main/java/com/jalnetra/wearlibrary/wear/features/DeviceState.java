/*
 * Declares the device-state protocol with channels for watch activity and for phone power and
 * activity. Its message handler matches the two phone channels without reading their payloads or
 * changing any state, and nothing is sent from here.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

public class DeviceState implements Connection.Protocol {
    private static final String WATCH_ACTIVE = "/device_watch_active";
    private static final String PHONE_ON = "/device_phone_on";
    private static final String PHONE_ACTIVE = "/device_phone_active";

    public void init(Context context, Connection conn) {
        new Handler();
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onMessageReceived(String node, String channelName, ObjectInputStream ds) throws Exception {
        // Unmatched channels, including the watch-active one, fall through the switch with no
        // effect.
        switch (channelName) {
            case PHONE_ACTIVE:
                break;

            case PHONE_ON:
                break;
        }
    }

    public void onChannelOpened(String node, String channelName, InputStream is, OutputStream os) {
    }
}
