package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

/**
 * Whether the watch app is installed on the connected watch: the phone sends PING and the watch
 * app's InstallStatus answers with PING (a watch without the app stays silent). The watch's own
 * pings count as an answer too; the phone never answers a ping, so the two never ping-pong.
 */
public class InstallStatus implements Connection.Protocol
{
    public enum State { NO_WATCH, CHECKING, INSTALLED, NOT_INSTALLED }

    public interface OnStateChangedListener
    {
        void onStateChanged(State state);
    }

    private static final String PING = "/ping";

    private Context context;
    private Handler mainHandler;
    private volatile boolean watchConnected;
    private State state = State.NO_WATCH;
    /** How long check waits for the answer; the last check's, until then a minute. */
    private long timeoutMillis = 60000;
    private OnStateChangedListener listener;

    private final Runnable answerTimeout = new Runnable()
    {
        @Override public void run()
        {
            if (state == State.CHECKING) setState(State.NOT_INSTALLED);
        }
    };

    @Override public void init(Context context, Connection conn)
    {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Read and changed on the main thread.
     */
    public State getState()
    {
        return state;
    }

    /**
     * The listener hears each change on the main thread; null stops it. Only one is kept.
     */
    public void setOnStateChangedListener(OnStateChangedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Asks the watch again (main thread). Without an answer within timeoutMillis the app counts as
     * not installed; with no watch connected the state is NO_WATCH.
     */
    public void check(long timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
        mainHandler.removeCallbacks(answerTimeout);
        if (!watchConnected)
        {
            setState(State.NO_WATCH);
            return;
        }
        if (state != State.INSTALLED) setState(State.CHECKING);
        mainHandler.postDelayed(answerTimeout, timeoutMillis);
        Connection.send(context, PING);
    }

    private void setState(State newState)
    {
        if (state == newState) return;
        state = newState;
        if (listener != null) listener.onStateChanged(newState);
    }

    @Override public void onConnected()
    {
        watchConnected = true;
        mainHandler.post(new Runnable()
        {
            @Override public void run()
            {
                check(timeoutMillis);
            }
        });
    }

    @Override public void onDisconnected()
    {
        watchConnected = false;
        mainHandler.post(new Runnable()
        {
            @Override public void run()
            {
                mainHandler.removeCallbacks(answerTimeout);
                setState(State.NO_WATCH);
            }
        });
    }

    @Override public void onMessageReceived(String node, String path, ObjectInputStream ds) throws Exception
    {
        switch (path)
        {
            case PING:
                // The watch checks the protocol versions again two seconds after its ping.
                Connection.sendProtocolVersions(context, node);
                mainHandler.post(new Runnable()
                {
                    @Override public void run()
                    {
                        mainHandler.removeCallbacks(answerTimeout);
                        setState(State.INSTALLED);
                    }
                });
                break;
        }
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }
}
