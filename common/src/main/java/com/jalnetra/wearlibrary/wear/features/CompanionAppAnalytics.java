/*
 * Sends analytics records from this side of the wearable connection as messages through
 * Connection.send, one message path per kind of record. Every logging method is static and takes a
 * Context, so callers need no instance. The Protocol callbacks are empty, so an instance only
 * keeps the Context given to init and handles no incoming messages or channels. Methods with a
 * numeric argument build their payload with a MessageDataProvider instead of passing plain
 * strings.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.connection.Connection.ChannelInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.ChannelOutputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageInputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.MessageOutputStream;
import com.jalnetra.wearlibrary.wear.connection.Connection.Protocol;

import java.io.IOException;

@UserClass
public class CompanionAppAnalytics implements Protocol {

    /**
     * Each path names one kind of analytics record; the receiving side tells records apart only by
     * this path, so changing a value breaks matching with it.
     */
    private static final String LOG_EVENT = "/analytics_log_event";
    private static final String LOG_PAGE_VIEW = "/analytics_log_pageview";
    private static final String LOG_SCREEN = "/analytics_log_screen";
    private static final String LOG_USER_TIMING = "/analytics_usertiming";
    private static final String LOG_CONVERSION = "/analytics_conversion";
    private static final String LOG_SPLIT_TEST = "/analytics_splittest";

    private Context context;

    /**
     * Keeps the Context passed in by the connection.
     */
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

    }

    @Override
    public void onChannelOpened(String node, String path, ChannelInputStream inputStream, ChannelOutputStream outputStream) throws Exception {

    }

    /**
     * Category and action go to Connection.send in that order after the path, so the receiver sees
     * the same order.
     */
    public static void logEvent(Context context, String category, String action) {
        Connection.send(context, LOG_EVENT, category, action);
    }

    public static void logPageView(Context context, String url, String pageTitle) {
        Connection.send(context, LOG_PAGE_VIEW, url, pageTitle);
    }

    public static void logScreenEvent(Context context, String screenName, String eventName) {
        Connection.send(context, LOG_SCREEN, screenName, eventName);
    }

    /**
     * The payload is written as three UTF strings followed by one long, and a reader must use the
     * same order and types. For example, category "load", variable "db", label "init" and value
     * 120 produce writeUTF three times, then writeLong(120).
     */
    public static void logUserTiming(final Context context, final String category, final String variable, final String label, final long value) {
        Connection.send(context, LOG_USER_TIMING, new Connection.MessageDataProvider() {
            @Override
            public void fillData(MessageOutputStream stream) throws IOException {
                stream.writeUTF(category);
                stream.writeUTF(variable);
                stream.writeUTF(label);
                stream.writeLong(value);
            }
        });
    }

    /**
     * Only the label is sent; the message path alone marks the record as a conversion.
     */
    public static void logSplitTestConversion(Context context, String label) {
        Connection.send(context, LOG_CONVERSION, label);
    }

    /**
     * Writes the test name as UTF and then the value as a 4-byte int, so the reader must call
     * readUTF before readInt.
     */
    public static void logSplitTestSetInt(final Context context, final String testName, final int value) {
        Connection.send(context, LOG_SPLIT_TEST, new Connection.MessageDataProvider() {
            @Override
            public void fillData(MessageOutputStream stream) throws IOException {
                stream.writeUTF(testName);
                stream.writeInt(value);
            }
        });
    }

}
