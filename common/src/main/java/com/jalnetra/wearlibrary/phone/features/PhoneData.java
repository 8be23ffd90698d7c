package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers the watch's PhoneData queries: each selector class has a loader, run on the queue it
 * was registered with, and the answer goes back to the watch that asked.
 */
public class PhoneData implements Connection.Protocol
{
    private static final String TAG = "PhoneData";

    /** From the watch: writeLong(id), writeBoolean(force), writeObject(selector). */
    private static final String QUERY  = "/phonedata_query";
    /** To the watch: writeLong(id), writeObject(answer). */
    private static final String RESULT = "/phonedata_result";
    /** A channel to the watch carrying what RESULT would, for an answer too large for a message. */
    private static final String STREAM = "/phonedata_stream";

    /** The data layer carries messages of up to about 100 KB. */
    private static final int MAX_MESSAGE_SIZE = 90 * 1024;

    public interface PhoneDataLoader<S, D>
    {
        /**
         * force is true when the watch reloads. A null answer means there is no such data;
         * throwing sends nothing, and the watch's query fails at its timeout.
         */
        D loadData(S selector, boolean force) throws Exception;
    }

    private Context context;
    private final Map<Class<?>, ExecutionQueue> queues = new HashMap<>();
    private final Map<Class<?>, PhoneDataLoader<?, ?>> loaders = new HashMap<>();

    /** Registers the loader of a selector class; registering the class again replaces it. */
    public static <S extends Serializable, D> void register(Context context, Class<S> type, ExecutionQueue queue, PhoneDataLoader<S, D> loader)
    {
        PhoneData data = Connection.get(context, PhoneData.class);
        synchronized (data)
        {
            data.queues.put(type, queue);
            data.loaders.put(type, loader);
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
        if (!QUERY.equals(path)) return;
        final long id = ds.readLong();
        final boolean force = ds.readBoolean();
        final Object selector = ds.readObject();
        final PhoneDataLoader<Object, ?> loader;
        ExecutionQueue queue;
        synchronized (this)
        {
            loader = (PhoneDataLoader<Object, ?>) loaders.get(selector.getClass());
            queue = queues.get(selector.getClass());
        }
        if (loader == null)
        {
            Log.w(TAG, "no loader for " + selector.getClass().getName());
            return;
        }
        queue.post(new Runnable() {
            @Override public void run()
            {
                try
                {
                    answer(node, id, loader.loadData(selector, force));
                }
                catch (Exception e)
                {
                    Log.w(TAG, "loading " + selector.getClass().getSimpleName() + " failed", e);
                }
            }
        });
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }

    private void answer(String node, final long id, final Object data) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream os = new ObjectOutputStream(bytes))
        {
            os.writeLong(id);
            os.writeObject(data);
        }
        if (bytes.size() <= MAX_MESSAGE_SIZE)
        {
            Connection.sendTo(context, node, RESULT, new Connection.DataProvider() {
                @Override public void fillData(ObjectOutputStream os) throws IOException
                {
                    os.writeLong(id);
                    os.writeObject(data);
                }
            });
        }
        else
        {
            try (OutputStream out = Connection.openChannel(context, node, STREAM))
            {
                if (out != null) bytes.writeTo(out);
            }
        }
    }
}
