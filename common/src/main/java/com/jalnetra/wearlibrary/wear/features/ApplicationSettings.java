package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Settings edited on either end: one end pushes them and the other writes them into its default
 * preferences, which its settings screens and features read. The phone adds it to its own
 * Connection too, whose features read a message in the older form.
 */
public class ApplicationSettings implements Connection.Protocol, com.jalnetra.wearlibrary.phone.connection.Connection.Protocol {
    private static final String TAG = "ApplicationSettings";

    /**
     * writeObject(Map&lt;String, ?&gt;): preference key to value, each a Boolean, Integer, Long,
     * Float, String or Set&lt;String&gt;; a null value removes the key. Keys not in the map stay.
     */
    public static final String UPDATE_SETTINGS = "/application_settings_update";

    private Context context;
    private Handler handler;

    public ApplicationSettings() {
        super();
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        handler = new Handler();
    }

    @Override
    public void init(Context context, com.jalnetra.wearlibrary.phone.connection.Connection connection) {
        init(context, (Connection) null);
    }

    @Override
    public void onConnected() {
        // Nothing
    }

    @Override
    public void onDisconnected() {
        // Nothing
    }

    @Override
    public void onMessageReceived(String sourceNodeId, String path, ObjectInputStream inputStream) throws Exception {
        switch (path) {
            case UPDATE_SETTINGS: {
                final Map<?, ?> settings = (Map<?, ?>) inputStream.readObject();
                // Written on the main thread, where the settings screens listen for changes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        write(settings);
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String path, InputStream inputStream, OutputStream outputStream) {
        // Nothing
    }

    private void write(Map<?, ?> settings) {
        SharedPreferences.Editor editor = DefaultSharedPreferences.get(context).edit();
        for (Map.Entry<?, ?> entry : settings.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Set) {
                Set<String> strings = new HashSet<String>();
                for (Object item : (Set<?>) value) {
                    strings.add(String.valueOf(item));
                }
                editor.putStringSet(key, strings);
            } else {
                Log.w(TAG, "unsupported value for " + key + ": " + value.getClass().getName());
            }
        }
        editor.apply();
    }
}
