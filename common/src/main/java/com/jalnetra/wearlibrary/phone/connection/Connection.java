package com.jalnetra.wearlibrary.phone.connection;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.jalnetra.datalayer.DataLayer;
import com.jalnetra.wearlibrary.phone.features.CompanionApp;
import com.jalnetra.wearlibrary.phone.features.CompanionAppAnalytics;
import com.jalnetra.wearlibrary.phone.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.phone.features.DeviceState;
import com.jalnetra.wearlibrary.phone.features.InstallStatus;
import com.jalnetra.wearlibrary.phone.features.LicenseManager;
import com.jalnetra.wearlibrary.phone.features.PhoneActions;
import com.jalnetra.wearlibrary.phone.features.PhoneData;
import com.jalnetra.wearlibrary.phone.features.PhoneIntents;
import com.jalnetra.wearlibrary.phone.features.Suggestions;
import com.jalnetra.wearlibrary.phone.features.UserContacts;
import com.jalnetra.wearlibrary.phone.features.WearIntents;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
 * The phone's end of the watch-phone link: one instance of each feature (Protocol), every message
 * from a watch handed to each of them on the connection's own looper thread, and the static calls
 * that send to the watches.
 */
public class Connection {

    private static final String TAG = "PhoneConnection";

    /** This device's node on the link. */
    public static final String NODE_ID = "phone";

    /** The version of the watch library's protocols that this phone answers. */
    private static final String PROTOCOL_VERSION = "1.1";

    public interface Protocol {
        void init(Context context, Connection connection);

        void onConnected();

        void onDisconnected();

        void onMessageReceived(String node, String path, ObjectInputStream inputStream) throws Exception;

        void onChannelOpened(String node, String path, InputStream inputStream, OutputStream outputStream);
    }

    public interface DataProvider {
        void fillData(ObjectOutputStream outputStream) throws IOException;
    }

    private static final Map<Context, Connection> instances = new WeakHashMap<Context, Connection>();

    private final Context context;
    private final Map<Class<?>, Protocol> protocols = new LinkedHashMap<Class<?>, Protocol>();
    private final Handler handler;
    private volatile boolean started;

    private Connection(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("PhoneConnection");
        thread.start();
        handler = new Handler(thread.getLooper());
        DataLayer.join(NODE_ID, new DataLayer.Listener() {
            @Override
            public void onPeerConnected(String nodeId) {
                handler.post(() -> {
                    for (Protocol protocol : getProtocols()) {
                        protocol.onConnected();
                    }
                });
            }

            @Override
            public void onPeerDisconnected(String nodeId) {
                handler.post(() -> {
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
                for (Protocol protocol : getProtocols()) {
                    protocol.onChannelOpened(sourceNodeId, path, in, out);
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

    private void dispatchMessage(String node, String path, byte[] data) {
        if (com.jalnetra.wearlibrary.wear.connection.Connection.PROTOCOL_VERSIONS.equals(path)) {
            // A watch says which versions it speaks; it learns this phone's in return.
            sendProtocolVersions(context, node);
            return;
        }
        for (Protocol protocol : getProtocols()) {
            // Each feature reads the message from its start.
            try (ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(data))) {
                protocol.onMessageReceived(node, path, inputStream);
            } catch (Exception e) {
                Log.w(TAG, "message " + path + " failed in " + protocol.getClass().getSimpleName(), e);
            }
        }
    }

    /** Tells a watch which versions of the watch library's protocols this phone answers. */
    public static void sendProtocolVersions(Context context, String node) {
        final HashMap<String, String> versions = new HashMap<String, String>();
        versions.put("ApiFactory", PROTOCOL_VERSION);
        sendTo(context, node, com.jalnetra.wearlibrary.wear.connection.Connection.PROTOCOL_VERSIONS, new DataProvider() {
            @Override
            public void fillData(ObjectOutputStream outputStream) throws IOException {
                outputStream.writeObject(versions);
            }
        });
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
    public static <T> T get(Context context, Class<T> type) {
        Connection connection = getInstance(context);
        synchronized (connection.protocols) {
            return (T) connection.protocols.get(type);
        }
    }

    /** Registers the phone's features. */
    public static void addApi(Context context) {
        getInstance(context);
        add(context, LicenseManager.class);
        add(context, InstallStatus.class);
        add(context, DeviceState.class);
        add(context, ConnectivityStatus.class);
        add(context, UserContacts.class);
        add(context, Suggestions.class);
        add(context, PhoneData.class);
        add(context, PhoneActions.class);
        add(context, PhoneIntents.class);
        add(context, WearIntents.class);
        add(context, CompanionApp.class);
        add(context, CompanionAppAnalytics.class);
        // The watch's own settings screen sends its changes here, as the phone's sends to the watch.
        add(context, ApplicationSettings.class);
        // MediaProviderApi and SettingsActivity, which the phone app shares with the watch app, use
        // the watch library's features; unlinked, they serve the phone app itself.
        com.jalnetra.wearlibrary.wear.connection.Connection.add(context, com.jalnetra.wearlibrary.wear.features.PhoneData.class);
        com.jalnetra.wearlibrary.wear.connection.Connection.add(context, com.jalnetra.wearlibrary.wear.features.PhoneActions.class);
        com.jalnetra.wearlibrary.wear.connection.Connection.add(context, com.jalnetra.wearlibrary.wear.features.LicenseState.class);
        getInstance(context).started = true;
    }

    /**
     * True in the phone app, once addApi ran. Asks without creating the connection, so the watch
     * app stays off the link as a phone.
     */
    public static synchronized boolean isStarted(Context context) {
        Context applicationContext = context.getApplicationContext();
        Connection connection = instances.get(applicationContext != null ? applicationContext : context);
        return connection != null && connection.started;
    }

    /** Sends to every watch, the values written as the watch's Connection writes them. */
    public static void send(Context context, String path, Object... values) {
        sendTo(context, null, path, values);
    }

    public static void sendTo(Context context, String node, String path, final Object... values) {
        sendTo(context, node, path, new DataProvider() {
            @Override
            public void fillData(ObjectOutputStream outputStream) throws IOException {
                com.jalnetra.wearlibrary.wear.connection.Connection.writeValues(outputStream, values);
            }
        });
    }

    /**
     * Opens a channel to one watch for an answer too large for a message; the watch reads what is
     * written to the stream until it is closed. Null when that watch is not on the link.
     */
    public static OutputStream openChannel(Context context, String node, String path) throws IOException {
        getInstance(context);
        DataLayer.Channel channel = DataLayer.openChannel(NODE_ID, node, path);
        return channel != null ? channel.out : null;
    }

    /** Sends to one watch, or to every watch when node is null. Nothing goes out with no watch. */
    public static void sendTo(Context context, String node, String path, DataProvider provider) {
        getInstance(context);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream outputStream = new ObjectOutputStream(bytes)) {
            provider.fillData(outputStream);
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + path, e);
            return;
        }
        if (!DataLayer.sendMessage(NODE_ID, node, path, bytes.toByteArray())) {
            Log.d(TAG, "no watch, " + path + " not sent");
        }
    }
}
