/*
 * Fetches search suggestions for a query, language and scope, either directly over the network or
 * by asking the other side of Connection, and delivers the list to a callback on the handler's
 * thread. query picks the path from ConnectivityStatus.hasWatchWifi. The remote path stores the
 * callback on the shared instance, and the answer later arrives as a send-suggestions message.
 * Because only one callback is kept, a newer remote query replaces the callback of any query still
 * pending.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.List;

public class Suggestions implements Connection.Protocol {

    /**
     * Scope values are passed unchanged to SuggestionsRestClient or in the query message.
     */
    public static String SCOPE_YAHOO = "yahoo";
    public static String SCOPE_GOOGLE = "google";
    public static String SCOPE_BING = "bing";
    public static String SCOPE_GOOGLE_YOUTUBE = "youtube";
    public static String SCOPE_BING_YOUTUBE = "bing_youtube";

    private static final String SEND_SUGGESTIONS = "/send_suggestions";
    private static final String QUERY_SUGGESTIONS = "/query_suggestions";

    public interface Callback {
        void onSuggestionsFound(String search, String language, String scope, List<String> suggestions);
    }

    private Connection conn;
    private Handler handler;
    private Callback callback;

    public void init(Context context, Connection conn) {
        this.conn = conn;
        this.handler = new Handler();
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onMessageReceived(String node, String channelName, ObjectInputStream ds) throws Exception {
        if (SEND_SUGGESTIONS.equals(channelName)) {
            // Reads search, language and scope as UTF and the suggestions as one serialized list;
            // the echoed search tells the callback which query the answer belongs to.
            final String search = ds.readUTF();
            final String lang = ds.readUTF();
            final String scope = ds.readUTF();
            final List<String> suggestions = (List<String>) ds.readObject();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback is read when the runnable runs, so the most recently registered
                    // callback gets the answer.
                    if (callback != null) {
                        callback.onSuggestionsFound(search, lang, scope, suggestions);
                    }
                }
            });
        }
    }

    public void onChannelOpened(String node, String channelName, InputStream is, OutputStream os) {
    }

    public static void query(final Context context, final String search, final String lang, final String scope, final Callback callback) {
        final Suggestions instance = Connection.get(context, Suggestions.class);

        // with its own wifi the watch queries directly, otherwise the phone does it
        if (ConnectivityStatus.hasWatchWifi(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on a new thread because the network call blocks, and the result is
                        // posted back through the instance's handler, so init must already have
                        // run. An IOException produces no callback at all.
                        final List<String> suggestions = SuggestionsRestClient.call(search, lang, scope);
                        instance.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuggestionsFound(search, lang, scope, suggestions);
                                }
                            }
                        });
                    } catch (IOException e) {
                    }
                }
            }).start();
        } else {
            instance.callback = callback;
            Connection.send(context, QUERY_SUGGESTIONS, search, lang, scope);
        }
    }
}
