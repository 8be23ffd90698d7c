package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

/**
 * Answers the watch's ping. The watch checks the protocol versions again two seconds after its
 * ping, so the answer is this phone's versions; a ping back would be answered by the watch's own
 * ping, and so on without end.
 */
public class InstallStatus implements Connection.Protocol
{
    private static final String PING = "/ping";

    private Context context;

    @Override public void init(Context context, Connection conn)
    {
        this.context = context;
    }

    @Override public void onConnected()
    {
    }

    @Override public void onDisconnected()
    {
    }

    @Override public void onMessageReceived(String node, String path, ObjectInputStream ds) throws Exception
    {
        if (PING.equals(path))
        {
            Connection.sendProtocolVersions(context, node);
        }
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }
}
