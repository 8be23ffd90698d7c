package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Executes the actions the watch's PhoneActions sends: each action class has an executor, run on
 * the queue it was registered with. The watch sends an action again every second until it hears
 * that it started, so an action is run once per id.
 */
public class PhoneActions implements Connection.Protocol
{
    private static final String TAG = "PhoneActions";

    /** From the watch: writeLong(actionId), writeLong(execute deadline on the watch's clock), writeObject(action). */
    private static final String EXECUTE         = "/phoneaction_execute";
    /** To the watch: writeLong(actionId). */
    private static final String EXECUTE_STARTED = "/phoneaction_execute_started";
    /** To the watch: writeLong(actionId). */
    private static final String EXECUTE_SUCCESS = "/phoneaction_execute_success";
    /** To the watch: writeLong(actionId), writeUTF(message, "" for none). */
    private static final String EXECUTE_FAILED  = "/phoneaction_execute_failed";

    /** How many action ids are remembered against the watch's resending. */
    private static final int REMEMBERED_ACTIONS = 100;

    public interface PhoneActionExecutor<T>
    {
        /** Throwing fails the action on the watch with the exception's message. */
        void execute(T action) throws Exception;
    }

    private Context context;
    private final Map<Class<?>, ExecutionQueue> queues = new HashMap<>();
    private final Map<Class<?>, PhoneActionExecutor<?>> executors = new HashMap<>();
    private final Map<Long, Boolean> received = new LinkedHashMap<Long, Boolean>() {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest)
        {
            return size() > REMEMBERED_ACTIONS;
        }
    };

    /** Registers the executor of an action class; registering the class again replaces it. */
    public static <T extends Serializable> void register(Context context, ExecutionQueue queue, Class<T> type, PhoneActionExecutor<T> executor)
    {
        PhoneActions actions = Connection.get(context, PhoneActions.class);
        synchronized (actions)
        {
            actions.queues.put(type, queue);
            actions.executors.put(type, executor);
        }
    }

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

    @SuppressWarnings("unchecked")
    @Override public void onMessageReceived(final String node, String path, ObjectInputStream ds) throws Exception
    {
        // The watch confirms each result (EXECUTE_RESULT_CONFIRMED); results go once, so that
        // needs nothing here.
        if (!EXECUTE.equals(path)) return;
        final long actionId = ds.readLong();
        // The deadline is on the watch's clock, and the watch keeps it itself.
        ds.readLong();
        final Object action = ds.readObject();
        // Also for a repeat: the first answer may have crossed it.
        Connection.sendTo(context, node, EXECUTE_STARTED, actionId);
        final PhoneActionExecutor<Object> executor;
        ExecutionQueue queue;
        synchronized (this)
        {
            if (received.put(actionId, true) != null) return;
            executor = (PhoneActionExecutor<Object>) executors.get(action.getClass());
            queue = queues.get(action.getClass());
        }
        if (executor == null)
        {
            Connection.sendTo(context, node, EXECUTE_FAILED, actionId, "");
            return;
        }
        queue.post(new Runnable() {
            @Override public void run()
            {
                try
                {
                    executor.execute(action);
                    Connection.sendTo(context, node, EXECUTE_SUCCESS, actionId);
                }
                catch (Exception e)
                {
                    Log.w(TAG, action.getClass().getSimpleName() + " failed", e);
                    Connection.sendTo(context, node, EXECUTE_FAILED, actionId, e.getMessage() != null ? e.getMessage() : "");
                }
            }
        });
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }
}
