/*
 * Protocol that keeps, in memory, whether the phone app is the full version, and shares that with
 * the watch. The flag starts false in the instance that Connection holds. setFullVersion updates
 * it, notifies the single registered listener on a change, and broadcasts UPDATE_LICENSE when the
 * app is full. A QUERY_LICENSE message from a watch gets the same update, sent only to that node.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

public class LicenseManager implements Connection.Protocol
{
    public interface OnUpdateLicensedListener
    {
        void onUpdateLicensed();
    }

    private static final String QUERY_LICENSE  = "/license_query";
    private static final String UPDATE_LICENSE = "/license_update";

    /**
     * There is only one listener slot, so each registration replaces the previous one and only the
     * last registrant is notified.
     */
    public static void setOnUpdateLicensedListenerListener(Context context, OnUpdateLicensedListener listener)
    {
        ((LicenseManager) Connection.get(context, LicenseManager.class)).listener = listener;
    }

    public static void setFullVersion(Context context, boolean isFullVersion)
    {
        LicenseManager instance = Connection.get(context, LicenseManager.class);
        // The listener fires only on a real change: setting true twice in a row notifies once,
        // although the update is sent both times.
        if (instance.isFullVersion != isFullVersion)
        {
            instance.isFullVersion = isFullVersion;
            if (instance.listener != null) instance.listener.onUpdateLicensed();
        }
        // The watch's LicenseState reads a second boolean, the flat bundle, which is not kept here.
        if (isFullVersion) Connection.send(context, UPDATE_LICENSE, isFullVersion, false);
    }

    public static boolean isFullVersion(Context context)
    {
        return ((LicenseManager) Connection.get(context, LicenseManager.class)).isFullVersion;
    }

    private Context                context;
    private OnUpdateLicensedListener listener;
    private boolean isFullVersion;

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
        switch (path)
        {
            case QUERY_LICENSE:
                // Only a full-version state is answered; while the flag is false, the query gets
                // no reply.
                if (isFullVersion) Connection.sendTo(context, node, UPDATE_LICENSE, isFullVersion, false);
                break;
        }
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }
}
