package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Class used to get data from the phone (or from a loader on the watch) by a selector: a
 * Serializable value object whose class names the kind of data and whose fields say which.
 * Answers are cached per selector value as the selector class was registered.
 *
 * What a callback gets: onDataReceived is called on the main thread, and only with an answer:
 * what the local loader returned or what the phone sent back. It is called once, except for a
 * selector registered as phone state, whose callback hears every new answer (after a reload, say)
 * while its screen lives. An answer may be null, which means "there is no such data" (no thumbnail for this image, say), and the thumbnail, URI,
 * full image, zoom and video still callers test for it. A failure (no phone on the link, the phone going away, no answer within
 * QUERY_TIMEOUT, a loader throwing) calls no callback at all: the folder-list callers
 * (WearActivity.refreshList, ImageStreamActivity, MediaProviderApi.refreshSlideshow) and the
 * import caller use the data without testing it, so a null
 * standing for a failure would crash them, while no call leaves each screen as it was. A later
 * query for the same selector asks again.
 */
public class PhoneData implements Connection.Protocol {
    private static final String TAG = "PhoneData";

    // Message types //
    /**
     * Watch to phone, to every phone on the link: long request id (writeLong), boolean force
     * (writeBoolean, true when the watch reloads and the phone should not answer from a cache of
     * its own), then the selector (writeObject).
     */
    public static final String QUERY = "/phonedata_query";
    /**
     * Phone to watch, to the node that asked: long request id (writeLong), then the answer
     * (writeObject; null when the phone has no such data). A large answer may come instead over a
     * PhoneDataStream channel. An answer for an id the watch no longer waits for is ignored.
     */
    public static final String RESULT = "/phonedata_result";

    /** How long a query sent to the phone waits for its answer before it fails. */
    private static final long QUERY_TIMEOUT = 30000;

    private Context context;
    private Handler handler;

    private Map<Class, Policy> policies;
    private Map<String, Pending> pendingByKey;
    private Map<Long, Pending> pendingById;
    // The callbacks of phone-state selectors, per selector value: each hears every new answer
    // (a reload, say) for as long as its screen lives
    private Map<String, List<PhoneDataCallback>> listeners;

    public interface PhoneDataCallback<D> {
        /** An answer is dropped when this is an Activity that is finishing or destroyed. */
        public Context getContext();

        public void onDataReceived(D data);
    }

    /**
     * canLoad decides per query whether the data is loaded on the watch (on the queue registered
     * with the loader) or asked from the phone. Returning false is not a failure.
     */
    public interface PhoneDataLoader<S, D> {
        public boolean canLoad(S selector);

        /**
         * force is true when the data is reloaded, so the loader should not answer from a cache of
         * its own. Throwing is a failure: no callback is called.
         */
        public D loadData(S selector, boolean force) throws Exception;
    }

    /** How the answers for one selector class are cached, and where they are loaded. */
    private static class Policy {
        /**
         * The answer follows the phone's state, which can change while the watch is away from
         * it: cached answers are dropped whenever the phone connects or disconnects, and the
         * callbacks hear every new answer.
         */
        final boolean phoneState;
        final int memoryEntries;
        final int diskEntries;
        final long maxAge;
        final ExecutionQueue queue;
        final PhoneDataLoader loader;
        final String name;
        // Least recently used first
        final LinkedHashMap<String, Entry> memory;

        Policy(Class type, boolean phoneState, int memoryEntries, int diskEntries, long maxAge, ExecutionQueue queue, PhoneDataLoader loader) {
            this.phoneState = phoneState;
            this.memoryEntries = memoryEntries;
            this.diskEntries = diskEntries;
            this.maxAge = maxAge;
            this.queue = queue;
            this.loader = loader;
            this.name = type.getName();
            this.memory = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                    return size() > Policy.this.memoryEntries;
                }
            };
        }
    }

    private static class Entry {
        final long storedAt;
        final Object data;

        Entry(long storedAt, Object data) {
            this.storedAt = storedAt;
            this.data = data;
        }
    }

    /** The one load in flight for a selector value, shared by every query made meanwhile. */
    private static class Pending {
        final String key;
        final Serializable selector;
        final Policy policy;
        final List<PhoneDataCallback> callbacks = new ArrayList<PhoneDataCallback>();
        // The request in flight; an answer to an earlier id of this selector is ignored
        long id;
        // Asked from the phone, rather than loaded on the watch
        boolean remote;
        // The local request, so that a priority query can move it to the front of its queue
        LoadRequest request;

        Pending(String key, Serializable selector, Policy policy) {
            this.key = key;
            this.selector = selector;
            this.policy = policy;
        }
    }

    /** A local load; it replaces a queued load of the same selector value. */
    private class LoadRequest implements ExecutionQueue.Request {
        final String key;
        final long id;
        final Serializable selector;
        final PhoneDataLoader loader;
        final boolean force;
        boolean started;

        LoadRequest(String key, long id, Serializable selector, PhoneDataLoader loader, boolean force) {
            this.key = key;
            this.id = id;
            this.selector = selector;
            this.loader = loader;
            this.force = force;
        }

        @Override
        public boolean isReplacing(ExecutionQueue.Request request) {
            return request instanceof LoadRequest && ((LoadRequest) request).key.equals(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            synchronized (PhoneData.this) {
                // Already run (a priority query may post it twice), or no longer waited for
                if (started || !pendingById.containsKey(id)) {
                    return;
                }
                started = true;
            }
            Object data;
            try {
                data = loader.loadData(selector, force);
            } catch (Exception e) {
                Log.w(TAG, "loading " + selector.getClass().getSimpleName() + " failed", e);
                fail(id);
                return;
            }
            onResult(id, data);
        }
    }

    public PhoneData() {
        super();

        this.policies = new HashMap<Class, Policy>();
        this.pendingByKey = new HashMap<String, Pending>();
        this.pendingById = new HashMap<Long, Pending>();
        this.listeners = new HashMap<String, List<PhoneDataCallback>>();
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onConnected() {
        dropPhoneStateAnswers();
    }

    @Override
    public void onDisconnected() {
        synchronized (this) {
            // The queries the phone was answering fail now rather than at their timeout
            Iterator<Pending> iterator = pendingById.values().iterator();
            while (iterator.hasNext()) {
                Pending pending = iterator.next();
                if (pending.remote) {
                    iterator.remove();
                    pendingByKey.remove(pending.key);
                }
            }
        }
        dropPhoneStateAnswers();
    }

    @Override
    public void onMessageReceived(String sourceNodeId, String type, Connection.MessageInputStream inputStream) throws Exception {
        switch (type) {
            case RESULT: {
                long id = inputStream.readLong();
                Object data = inputStream.readObject();
                onResult(id, data);
                break;
            }
        }
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String type, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
        // Nothing: PhoneDataStream reads the channels
    }


    /*
     *   Registering a selector class
     */

    /**
     * Registers a selector class that only the phone answers.
     *
     * @param phoneState true when the answer follows the phone's state (the folder list, whether
     * music plays): cached answers are dropped whenever the phone connects or disconnects, and
     * each screen's callback hears every new answer
     * @param memoryEntries how many answers are kept in memory (least recently used go first)
     * @param diskEntries how many answers are kept in the cache folder (least recently used go
     * first)
     * @param maxAge how many milliseconds an answer stays cached: 0 caches nothing,
     * Long.MAX_VALUE keeps answers until they are reloaded or pushed out
     */
    public static <S extends Serializable> void register(Context context, Class<S> type, boolean phoneState, int memoryEntries, int diskEntries, long maxAge) {
        register(context, type, phoneState, memoryEntries, diskEntries, maxAge, null, null);
    }

    /**
     * Registers a selector class with a loader that runs on queue when its canLoad is true; the
     * phone answers otherwise. The other arguments are those of the 6-argument register.
     * Registering the same class again replaces its policy and drops what it cached in memory.
     */
    public static <S extends Serializable, D> void register(Context context, Class<S> type, boolean phoneState, int memoryEntries, int diskEntries, long maxAge, ExecutionQueue queue, PhoneDataLoader<S, D> loader) {
        PhoneData data = Connection.get(context, PhoneData.class);
        Policy policy = new Policy(type, phoneState, memoryEntries, diskEntries, maxAge, queue, loader);
        synchronized (data) {
            data.policies.put(type, policy);
        }
    }


    /*
     *   Querying
     */

    /** Loads the data into the cache, with no callback. */
    public static void query(Context context, Serializable selector) {
        query(context, selector, null, null);
    }

    public static <D> void query(Context context, Serializable selector, PhoneDataCallback<D> callback) {
        query(context, selector, null, callback);
    }

    /**
     * @param priority true puts a local load at the front of its queue; null is false
     */
    public static <D> void query(Context context, Serializable selector, Boolean priority, PhoneDataCallback<D> callback) {
        PhoneData data = Connection.get(context, PhoneData.class);
        data.query(selector, priority != null && priority, callback, false);
    }

    /**
     * Returns what is cached for the selector now, or null. With a callback it also queries, so
     * the callback gets the answer (at once from the cache, or when it is loaded).
     */
    @SuppressWarnings("unchecked")
    public static <D> D get(Context context, Serializable selector, PhoneDataCallback<D> callback) {
        PhoneData data = Connection.get(context, PhoneData.class);
        Entry entry;
        synchronized (data) {
            entry = data.getCached(data.getPolicy(selector.getClass()), getKey(selector));
        }
        if (callback != null) {
            data.query(selector, false, callback, false);
        }
        return entry != null ? (D) entry.data : null;
    }

    /** Drops the cached answer and loads it again, with force set; queries made since get it. */
    public static void reload(Context context, Serializable selector) {
        PhoneData data = Connection.get(context, PhoneData.class);
        data.query(selector, false, null, true);
    }

    @SuppressWarnings("unchecked")
    private synchronized void query(Serializable selector, boolean priority, PhoneDataCallback callback, boolean force) {
        Policy policy = getPolicy(selector.getClass());
        String key = getKey(selector);

        if (policy.phoneState && callback != null) {
            listen(key, callback);
            Entry entry = force ? null : getCached(policy, key);
            if (entry != null) {
                deliver(callback, entry.data);
                return;
            }
            // The listener hears the answer of the load below, or of the one in flight
            callback = null;
        }

        if (force) {
            removeCached(policy, key);
        } else {
            Entry entry = getCached(policy, key);
            if (entry != null) {
                deliver(callback, entry.data);
                return;
            }
        }

        Pending pending = pendingByKey.get(key);
        if (pending != null && !force) {
            // Shares the load in flight
            if (callback != null) {
                pending.callbacks.add(callback);
            }
            if (priority && pending.request != null && !pending.request.started) {
                // Posting the same request again replaces the queued one
                policy.queue.post(pending.request, true);
            }
            return;
        }
        if (pending == null) {
            pending = new Pending(key, selector, policy);
            pendingByKey.put(key, pending);
        }
        if (callback != null) {
            pending.callbacks.add(callback);
        }

        // A new id: an answer to a load started before a reload is ignored
        pendingById.remove(pending.id);
        pending.id = new Random().nextLong();
        pendingById.put(pending.id, pending);

        if (policy.loader != null && policy.loader.canLoad(selector)) {
            pending.remote = false;
            pending.request = new LoadRequest(key, pending.id, selector, policy.loader, force);
            policy.queue.post(pending.request, priority);
        } else {
            pending.remote = true;
            pending.request = null;
            send(pending.id, selector, force);
        }
    }

    private void send(final long id, final Serializable selector, final boolean force) {
        Connection.checkConnection(context, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean isConnected) {
                if (!isConnected) {
                    Log.d(TAG, "not connected, " + selector.getClass().getSimpleName() + " not asked");
                    fail(id);
                    return;
                }
                Connection.send(context, QUERY, new Connection.MessageDataProvider() {
                    @Override
                    public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                        outputStream.writeLong(id);
                        outputStream.writeBoolean(force);
                        outputStream.writeObject(selector);
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fail(id);
                    }
                }, QUERY_TIMEOUT);
            }
        });
    }

    /** An answer from the loader, the phone or PhoneDataStream: cached, then delivered to all. */
    void onResult(long id, Object data) {
        List<PhoneDataCallback> callbacks;
        synchronized (this) {
            Pending pending = pendingById.remove(id);
            if (pending == null) {
                // Failed, reloaded since or answered already
                return;
            }
            pendingByKey.remove(pending.key);
            putCached(pending.policy, pending.key, data);
            callbacks = new ArrayList<PhoneDataCallback>(pending.callbacks);
            List<PhoneDataCallback> keyListeners = listeners.get(pending.key);
            if (keyListeners != null) {
                callbacks.addAll(keyListeners);
            }
        }
        for (PhoneDataCallback callback : callbacks) {
            deliver(callback, data);
        }
    }

    /**
     * One listener per screen and selector value: a screen that queries again replaces its
     * listener, and listeners of closed screens are dropped.
     */
    private void listen(String key, PhoneDataCallback callback) {
        List<PhoneDataCallback> keyListeners = listeners.get(key);
        if (keyListeners == null) {
            keyListeners = new ArrayList<PhoneDataCallback>();
            listeners.put(key, keyListeners);
        }
        Iterator<PhoneDataCallback> it = keyListeners.iterator();
        while (it.hasNext()) {
            Context listenerContext = it.next().getContext();
            if (listenerContext == callback.getContext() || isClosed(listenerContext)) {
                it.remove();
            }
        }
        keyListeners.add(callback);
    }

    private static boolean isClosed(Context context) {
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    /** A failure calls no callback (see the class comment); the next query asks again. */
    private synchronized void fail(long id) {
        Pending pending = pendingById.remove(id);
        if (pending != null) {
            pendingByKey.remove(pending.key);
        }
    }

    private void deliver(final PhoneDataCallback callback, final Object data) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                if (!isClosed(callback.getContext())) {
                    callback.onDataReceived(data);
                }
            }
        });
    }


    /*
     *   Cache
     */

    /** An unregistered selector class caches nothing and is answered by the phone. */
    private Policy getPolicy(Class type) {
        Policy policy = policies.get(type);
        if (policy == null) {
            policy = new Policy(type, false, 0, 0, 0, null, null);
        }
        return policy;
    }

    /** Selectors have no equals(): equal values have the same serialized bytes. */
    private static String getKey(Serializable selector) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream outputStream = new ObjectOutputStream(bytes);
            outputStream.writeObject(selector);
            outputStream.close();
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes.toByteArray());
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("cannot serialize " + selector.getClass().getName(), e);
        }
    }

    private File getDiskFolder(Policy policy) {
        return new File(new File(context.getCacheDir(), "phonedata"), policy.name);
    }

    private Entry getCached(Policy policy, String key) {
        if (policy.maxAge <= 0) {
            return null;
        }
        Entry entry = policy.memory.get(key);
        if (entry == null && policy.diskEntries > 0) {
            entry = readDisk(policy, key);
            if (entry != null && policy.memoryEntries > 0) {
                policy.memory.put(key, entry);
            }
        }
        if (entry != null && System.currentTimeMillis() - entry.storedAt > policy.maxAge) {
            removeCached(policy, key);
            return null;
        }
        return entry;
    }

    /** A null answer is not cached: the next query asks again. */
    private void putCached(Policy policy, String key, Object data) {
        if (data == null || policy.maxAge <= 0) {
            return;
        }
        Entry entry = new Entry(System.currentTimeMillis(), data);
        if (policy.memoryEntries > 0) {
            policy.memory.put(key, entry);
        }
        if (policy.diskEntries > 0) {
            writeDisk(policy, key, entry);
        }
    }

    private void removeCached(Policy policy, String key) {
        policy.memory.remove(key);
        if (policy.diskEntries > 0) {
            new File(getDiskFolder(policy), key).delete();
        }
    }

    private synchronized void dropPhoneStateAnswers() {
        for (Policy policy : policies.values()) {
            if (policy.phoneState) {
                policy.memory.clear();
                File[] files = getDiskFolder(policy).listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }
    }

    private Entry readDisk(Policy policy, String key) {
        File file = new File(getDiskFolder(policy), key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file))) {
            Entry entry = new Entry(inputStream.readLong(), inputStream.readObject());
            // The file's date orders the entries by last use
            file.setLastModified(System.currentTimeMillis());
            return entry;
        } catch (Exception e) {
            Log.w(TAG, "cannot read cached " + file, e);
            file.delete();
            return null;
        }
    }

    private void writeDisk(Policy policy, String key, Entry entry) {
        File folder = getDiskFolder(policy);
        folder.mkdirs();
        File file = new File(folder, key);
        try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file))) {
            outputStream.writeLong(entry.storedAt);
            outputStream.writeObject(entry.data);
        } catch (IOException e) {
            Log.w(TAG, "cannot cache " + file, e);
            file.delete();
            return;
        }

        File[] files = folder.listFiles();
        if (files != null && files.length > policy.diskEntries) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            int extra = files.length - policy.diskEntries;
            for (int i = 0; i < files.length && extra > 0; i++) {
                // File dates may tie, so the entry just written is spared by name
                if (!files[i].getName().equals(key)) {
                    files[i].delete();
                    extra--;
                }
            }
        }
    }
}
