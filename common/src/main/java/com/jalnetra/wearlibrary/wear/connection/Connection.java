package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.jalnetra.datalayer.DataLayer;
import com.jalnetra.wearlibrary.wear.util.ApiFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The watch's end of the watch-phone link: one instance of each feature (Protocol), every message
 * from the phone handed to each of them, and the static calls that send to the phone. Incoming
 * messages and connection changes reach the features on the connection's own looper thread.
 */
public class Connection {

    private static final String TAG = "Connection";

    /** This device's node on the link. */
    public static final String NODE_ID = "watch";

    /** Carries the protocol versions of each side when the two meet. */
    public static final String PROTOCOL_VERSIONS = "/connection_protocol_versions";

    /**
     * A feature. The current features read a message as a MessageInputStream, the older ones as
     * an ObjectInputStream; the link calls the first form, which hands on to the second.
     */
    public interface Protocol {
        void init(Context context, Connection connection);

        void onConnected();

        void onDisconnected();

        default void onMessageReceived(String sourceNodeId, String path, MessageInputStream inputStream) throws Exception {
            onMessageReceived(sourceNodeId, path, (ObjectInputStream) inputStream);
        }

        default void onChannelOpened(String sourceNodeId, String path, ChannelInputStream inputStream, ChannelOutputStream outputStream) throws Exception {
            onChannelOpened(sourceNodeId, path, (InputStream) inputStream, (OutputStream) outputStream);
        }

        default void onMessageReceived(String sourceNodeId, String path, ObjectInputStream inputStream) throws Exception {
        }

        default void onChannelOpened(String sourceNodeId, String path, InputStream inputStream, OutputStream outputStream) {
        }
    }

    public static class MessageInputStream extends ObjectInputStream {
        public MessageInputStream(InputStream in) throws IOException {
            super(in);
        }
    }

    public static class MessageOutputStream extends ObjectOutputStream {
        public MessageOutputStream(OutputStream out) throws IOException {
            super(out);
        }
    }

    public static class ChannelInputStream extends FilterInputStream {
        public ChannelInputStream(InputStream in) {
            super(in);
        }
    }

    public static class ChannelOutputStream extends FilterOutputStream {
        public ChannelOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }
    }

    public interface MessageDataProvider {
        void fillData(MessageOutputStream outputStream) throws IOException;
    }

    public interface DataProvider {
        void fillData(ObjectOutputStream outputStream) throws IOException;
    }

    public interface ConnectionCallback {
        void isConnected(boolean connected);
    }

    private static final Map<Context, Connection> instances = new WeakHashMap<Context, Connection>();

    private final Context context;
    private final Map<Class<?>, Protocol> protocols = new LinkedHashMap<Class<?>, Protocol>();
    private final Map<String, String> protocolVersions = new HashMap<String, String>();
    private final Map<String, String> peerProtocolVersions = new HashMap<String, String>();
    private final Handler handler;
    private final Handler mainHandler;
    private boolean linked;

    private Connection(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("Connection");
        thread.start();
        handler = new Handler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Puts the watch on the link; until then the features only serve the app itself. */
    private synchronized void link() {
        if (linked) {
            return;
        }
        linked = true;
        DataLayer.join(NODE_ID, new DataLayer.Listener() {
            @Override
            public void onPeerConnected(String nodeId) {
                handler.post(() -> {
                    sendProtocolVersions(nodeId);
                    for (Protocol protocol : getProtocols()) {
                        protocol.onConnected();
                    }
                });
            }

            @Override
            public void onPeerDisconnected(String nodeId) {
                handler.post(() -> {
                    synchronized (peerProtocolVersions) {
                        peerProtocolVersions.clear();
                    }
                    for (Protocol protocol : getProtocols()) {
                        protocol.onDisconnected();
                    }
                });
            }

            @Override
            public void onMessageReceived(String sourceNodeId, String path, byte[] data) {
                handler.post(() -> dispatchMessage(sourceNodeId, path, data));
            }

            @Override
            public void onChannelOpened(String sourceNodeId, String path, InputStream in, OutputStream out) {
                ChannelInputStream channelIn = new ChannelInputStream(in);
                ChannelOutputStream channelOut = new ChannelOutputStream(out);
                for (Protocol protocol : getProtocols()) {
                    try {
                        protocol.onChannelOpened(sourceNodeId, path, channelIn, channelOut);
                    } catch (Exception e) {
                        Log.w(TAG, "channel " + path + " failed in " + protocol.getClass().getSimpleName(), e);
                    }
                }
            }
        });
    }

    /** One connection per application; a new application (as each test has) gets a new one. */
    private static synchronized Connection getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        Connection connection = instances.get(applicationContext);
        if (connection == null) {
            connection = new Connection(applicationContext);
            instances.put(applicationContext, connection);
        }
        return connection;
    }

    private List<Protocol> getProtocols() {
        synchronized (protocols) {
            return new ArrayList<Protocol>(protocols.values());
        }
    }

    private void dispatchMessage(String sourceNodeId, String path, byte[] data) {
        if (PROTOCOL_VERSIONS.equals(path)) {
            readProtocolVersions(data);
            return;
        }
        for (Protocol protocol : getProtocols()) {
            // Each feature reads the message from its start.
            try (MessageInputStream inputStream = new MessageInputStream(new ByteArrayInputStream(data))) {
                protocol.onMessageReceived(sourceNodeId, path, inputStream);
            } catch (Exception e) {
                Log.w(TAG, "message " + path + " failed in " + protocol.getClass().getSimpleName(), e);
            }
        }
    }

    /*
     *   Features
     */

    /** Puts the watch app on the link to its phone and registers the watch library's features. */
    public static void addApi(Context context) {
        getInstance(context).link();
        ApiFactory.addApi(context);
    }

    /**
     * True in the watch app, which is on the link. Another app (the phone's) can use the features
     * for its own data without being linked.
     */
    public static boolean isLinked(Context context) {
        return getInstance(context).linked;
    }

    /** Creates the feature once and hands it the context; call it on the main thread. */
    public static void add(Context context, Class<? extends Protocol> type) {
        Connection connection = getInstance(context);
        synchronized (connection.protocols) {
            if (connection.protocols.containsKey(type)) {
                return;
            }
        }
        Protocol protocol;
        try {
            protocol = type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create " + type.getName(), e);
        }
        protocol.init(connection.context, connection);
        synchronized (connection.protocols) {
            connection.protocols.put(type, protocol);
        }
    }

    /** The feature added for type, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Protocol> T get(Context context, Class<T> type) {
        Connection connection = getInstance(context);
        synchronized (connection.protocols) {
            return (T) connection.protocols.get(type);
        }
    }

    /*
     *   Versions
     */

    public static void addProtocolVersion(Context context, Class<?> type, String version) {
        Connection connection = getInstance(context);
        synchronized (connection.protocolVersions) {
            connection.protocolVersions.put(type.getSimpleName(), version);
        }
    }

    /** True when the phone declared another version of a protocol that this side has too. */
    public static boolean areIncompatibleVersions(Context context) {
        Connection connection = getInstance(context);
        synchronized (connection.protocolVersions) {
            synchronized (connection.peerProtocolVersions) {
                for (Map.Entry<String, String> entry : connection.peerProtocolVersions.entrySet()) {
                    String version = connection.protocolVersions.get(entry.getKey());
                    if (version != null && !version.equals(entry.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void sendProtocolVersions(String nodeId) {
        final HashMap<String, String> versions;
        synchronized (protocolVersions) {
            versions = new HashMap<String, String>(protocolVersions);
        }
        sendTo(context, nodeId, PROTOCOL_VERSIONS, new MessageDataProvider() {
            @Override
            public void fillData(MessageOutputStream outputStream) throws IOException {
                outputStream.writeObject(versions);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void readProtocolVersions(byte[] data) {
        try (ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(data))) {
            Map<String, String> versions = (Map<String, String>) inputStream.readObject();
            synchronized (peerProtocolVersions) {
                peerProtocolVersions.clear();
                peerProtocolVersions.putAll(versions);
            }
        } catch (Exception e) {
            Log.w(TAG, "bad protocol versions", e);
        }
    }

    /*
     *   Sending
     */

    /** Answers on the main thread whether a phone is on the link. */
    public static void checkConnection(Context context, final ConnectionCallback callback) {
        Connection connection = getInstance(context);
        final boolean connected = !DataLayer.getConnectedNodes(NODE_ID).isEmpty();
        connection.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.isConnected(connected);
            }
        });
    }

    /**
     * Sends path with the values written by type: a String with writeUTF, a Boolean with
     * writeBoolean, an Integer with writeInt, a Long with writeLong, anything else with
     * writeObject.
     */
    public static void send(Context context, String path, final Object... values) {
        sendTo(context, null, path, new MessageDataProvider() {
            @Override
            public void fillData(MessageOutputStream outputStream) throws IOException {
                writeValues(outputStream, values);
            }
        });
    }

    /** Writes values as send does; the phone's Connection writes its values the same way. */
    public static void writeValues(ObjectOutputStream outputStream, Object... values) throws IOException {
        for (Object value : values) {
            if (value instanceof String) {
                outputStream.writeUTF((String) value);
            } else if (value instanceof Boolean) {
                outputStream.writeBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                outputStream.writeInt((Integer) value);
            } else if (value instanceof Long) {
                outputStream.writeLong((Long) value);
            } else {
                outputStream.writeObject(value);
            }
        }
    }

    public static void send(Context context, String path, MessageDataProvider provider) {
        sendTo(context, null, path, provider);
    }

    public static void send(Context context, String path, final DataProvider provider) {
        sendTo(context, null, path, new MessageDataProvider() {
            @Override
            public void fillData(MessageOutputStream outputStream) throws IOException {
                provider.fillData(outputStream);
            }
        });
    }

    /**
     * Sends to one node, or to every phone when nodeId is null. Nothing goes out with no phone, nor
     * from an app that is not on the link.
     */
    public static void sendTo(Context context, String nodeId, String path, MessageDataProvider provider) {
        if (!getInstance(context).linked) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MessageOutputStream outputStream = new MessageOutputStream(bytes)) {
            provider.fillData(outputStream);
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + path, e);
            return;
        }
        if (!DataLayer.sendMessage(NODE_ID, nodeId, path, bytes.toByteArray())) {
            Log.d(TAG, "not connected, " + path + " not sent");
        }
    }
}
