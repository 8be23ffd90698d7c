package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

/**
 * The phone's end of the watch's ConnectivityStatus. The watch tells its own network state and
 * asks nothing about the phone's, so a change of the phone's network (ConnectivityReceiver) has
 * nothing to send.
 */
public class ConnectivityStatus implements Connection.Protocol
{
    @Override public void init(Context context, Connection conn)
    {
    }

    @Override public void onConnected()
    {
    }

    @Override public void onDisconnected()
    {
    }

    @Override public void onMessageReceived(String node, String path, ObjectInputStream ds) throws Exception
    {
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }

    public void onConnectivityChange()
    {
    }
}
