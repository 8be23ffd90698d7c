/*
 * Protocol that answers search-suggestion requests from the watch. A QUERY_SUGGESTIONS message
 * carries the search text, language and scope. query fetches the suggestions on a new thread
 * through SuggestionsRestClient, then posts back to the receiving thread to send SEND_SUGGESTIONS
 * to the asking node. The reply repeats the three strings ahead of the list. The scope constants
 * are what SuggestionsRestClient compares against to pick a service.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;

public class Suggestions implements Connection.Protocol
{
    /**
     * Scopes are matched with equals against the string from the watch; a scope matching none of
     * these falls through to the google default in SuggestionsRestClient.
     */
    public static String SCOPE_YAHOO          = "yahoo";
    public static String SCOPE_BING           = "bing";
    public static String SCOPE_BING_YOUTUBE   = "bing_youtube";
    public static String SCOPE_GOOGLE         = "google";
    public static String SCOPE_GOOGLE_YOUTUBE = "youtube";

    private static final String QUERY_SUGGESTIONS = "/query_suggestions";
    private static final String SEND_SUGGESTIONS  = "/send_suggestions";

    private Connection conn;
    private Context context;

    @Override public void init(Context context, Connection conn)
    {
        this.context = context;
        this.conn = conn;
    }

    @Override public void onConnected()
    {
    }

    @Override public void onDisconnected()
    {
    }

    @Override public void onMessageReceived(String node, String path, ObjectInputStream is) throws Exception
    {
        if (QUERY_SUGGESTIONS.equals(path))
        {
            // The three strings are read in the order the sender writes them: search, language,
            // scope.
            String search = is.readUTF();
            String lang = is.readUTF();
            String scope = is.readUTF();
            query(node, search, lang, scope);
        }
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }

    private void query(final String node, final String search, final String lang, final String scope)
    {
        // An empty search is dropped with no reply.
        if (search.length() != 0)
        {
            // Created on the thread that delivers the message, so that thread needs a Looper; the
            // reply is sent from it and not from the worker thread.
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override public void run()
                {
                    try
                    {
                        final List<String> result = SuggestionsRestClient.call(search, lang, scope);

                        handler.post(new Runnable() {
                            @Override public void run()
                            {
                                Connection.sendTo(context, node, SEND_SUGGESTIONS, new Connection.DataProvider()
                                {
                                    @Override public void fillData(ObjectOutputStream os) throws IOException
                                    {
                                        os.writeUTF(search);
                                        os.writeUTF(lang);
                                        os.writeUTF(scope);
                                        os.writeObject(result);
                                    }
                                });
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        // On any failure, including network and parse errors, only the stack trace
                        // is printed and the watch gets no reply.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
