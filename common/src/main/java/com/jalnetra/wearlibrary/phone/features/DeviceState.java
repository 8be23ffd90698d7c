/*
 * Protocol that relays device-state events between the phone and the watch. A watch-active message
 * from the watch reaches the listener on the handler's thread. Alarm and user-present broadcasts,
 * delivered through DeviceStateReceiver, send the phone-on or phone-active path through Connection
 * and then notify the listener. init must run before setListener, because both setListener and the
 * callbacks use the context and handler it sets. Until a listener is stored, no event is sent or
 * reported.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

public class DeviceState implements Connection.Protocol
{
    public interface DeviceStateListener
    {
        void onWatchActive();
        void onPhoneOn();
        void onPhoneActive();
    }

    private static final String WATCH_ACTIVE = "/device_watch_active";
    private static final String PHONE_ON     = "/device_phone_on";
    private static final String PHONE_ACTIVE = "/device_phone_active";

    private Context                context;
    private DeviceStateListener    listener;
    private Handler                handler;

    /**
     * Stores the listener, then one second later registers a repeating inexact wakeup alarm whose
     * broadcast ends in onAlaram, and calls onPhoneOn once locally so the listener gets a first
     * event without waiting a whole interval. That first call sends nothing through Connection.
     * Example: a frequency of 60000 gives a first alarm about a minute after the delayed run, then
     * roughly one every minute.
     */
    public void setListener(final long phoneOnEventFrequency, final DeviceStateListener listener)
    {
        this.listener = listener;

        handler.postDelayed(new Runnable() {
            public void run()
            {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The repeat interval is phoneOnEventFrequency milliseconds, the first alarm one
                // interval from now. Registering again with the same PendingIntent replaces the
                // earlier alarm rather than adding a second one.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + phoneOnEventFrequency, phoneOnEventFrequency, DeviceStateReceiver.getAlarmPendingIntent(context));
                listener.onPhoneOn();
            }}, 1000);
    }

    @Override public void init(Context context, Connection conn)
    {
        this.context = context;
        // A Handler built with no arguments binds to the Looper of the thread running init; each
        // listener callback is posted to it so that it runs on that thread.
        handler = new Handler();
    }

    @Override public void onConnected()
    {
    }

    @Override public void onDisconnected()
    {
    }

    /**
     * Only WATCH_ACTIVE is acted on, and its payload stream is not read; any other path is
     * ignored.
     */
    @Override public void onMessageReceived(String node, String path, ObjectInputStream ds) throws Exception
    {
        switch (path)
        {
            case WATCH_ACTIVE:
            {
                if (listener != null)
                {
                    handler.post(new Runnable() {
                        @Override public void run()
                        {
                            Log.d("DeviceState", "onWatchActive");
                            listener.onWatchActive();
                        }
                    });
                }
                break;
            }
        }
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }

    /**
     * Runs for each repeating alarm: it sends PHONE_ON with no payload, then tells the listener on
     * the handler thread.
     */
    public void onAlaram()
    {
        if (listener != null)
        {
            Connection.send(context, PHONE_ON);
            handler.post(new Runnable() {
                @Override public void run()
                {
                    Log.d("DeviceState", "onPhoneOn");
                    listener.onPhoneOn();
                }
            });
        }
    }

    /**
     * Runs when the user unlocks the device: it sends PHONE_ACTIVE, then tells the listener on the
     * handler thread.
     */
    public void onUserPresent()
    {
        if (listener != null)
        {
            Connection.send(context, PHONE_ACTIVE);
            handler.post(new Runnable() {
                @Override public void run()
                {
                    Log.d("DeviceState", "onPhoneActive");
                    listener.onPhoneActive();
                }
            });
        }
    }
}
