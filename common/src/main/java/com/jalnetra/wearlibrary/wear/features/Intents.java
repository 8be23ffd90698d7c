/*
 * Asks the other side of Connection to open things: the companion app, a named activity with
 * extras, a store page for a package, a URL or a video link. Every entry point is static and only
 * sends a message. The protocol callbacks ignore incoming data, so there is no reply or result to
 * wait for.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;

public class Intents implements Connection.Protocol {
    private static final String OPEN_APP = "/intent_open_app";
    private static final String OPEN_ACTIVITY = "/intent_open_activity";
    private static final String OPEN_GOOGLE_PLAY = "/intent_open_play";
    private static final String OPEN_URL = "/intent_open_url";
    private static final String OPEN_YOUTUBE = "/intent_open_youtube";

    public void init(Context context, Connection conn) {
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onMessageReceived(String node, String channelName, ObjectInputStream ds) throws Exception {
    }

    public void onChannelOpened(String node, String channelName, InputStream is, OutputStream os) {
    }

    public static void openCompanionApp(Context context) {
        Connection.send(context, OPEN_APP);
    }

    /**
     * The class name goes first as UTF, then the extras map as one serialized object. The map and
     * every value in it must be Serializable or writeObject throws; a null map is written as null.
     */
    public static void openActivity(Context context, final String className, final Map<String, ?> extras) {
        Connection.send(context, OPEN_ACTIVITY, new Connection.DataProvider() {
            @Override
            public void fillData(ObjectOutputStream ds) throws IOException {
                ds.writeUTF(className);
                ds.writeObject(extras);
            }
        });
    }

    public static void openGooglePlay(Context context, String packageName) {
        Connection.send(context, OPEN_GOOGLE_PLAY, packageName);
    }

    public static void openUrl(Context context, String url) {
        Connection.send(context, OPEN_URL, url);
    }

    public static void openYoutube(Context context, String link) {
        Connection.send(context, OPEN_YOUTUBE, link);
    }

}
