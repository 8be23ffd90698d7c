package com.jalnetra.wearlibrary.wear.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.complications.ComplicationProviderUpdateRequester;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The data behind the app's image complications, by complication key (the key a
 * ComplicationProviderServiceBase returns from getComplication()).
 * <p>
 * setImage keeps a key's image in a file under the app's files folder, so a provider service
 * started later can still serve it, and asks the system to update the complications of the key's
 * provider. A refresher added for a key loads a new image (and passes it to setImage) at most once
 * per period: when the provider gets an update request and the period has passed since the key's
 * last refresh or image; while the system keeps asking, the next update is requested when the
 * period is up, so the image changes every period.
 */
public class ComplicationsData {
    private static final String TAG = "ComplicationsData";
    private static final String PREFERENCES = "ComplicationsData";

    public interface ComplicationRefresher {
        void refreshComplication();
    }

    private static class Refresh {
        long period;
        ComplicationRefresher refresher;
        boolean refreshed;
        /** SystemClock.elapsedRealtime() of the last refresh or image, when refreshed. */
        long lastRefresh;
        Runnable pendingUpdate;
    }

    private static final Map<String, Refresh> refreshes = new HashMap<>();
    private static Handler handler;

    /**
     * Sets the refresher of the key, replacing an earlier one; the key's last refresh time is
     * kept. Nothing runs until the key's provider gets an update request.
     */
    public static synchronized void addRefresher(Context context, String key, long period, ComplicationRefresher refresher) {
        Refresh refresh = refreshes.get(key);
        if (refresh == null) {
            refresh = new Refresh();
            refreshes.put(key, refresh);
        }
        refresh.period = period;
        refresh.refresher = refresher;
    }

    /**
     * Keeps the image for the key and asks the key's provider to update its complications. A
     * null image is ignored (the last one stays).
     */
    public static void setImage(Context context, String key, byte[] imageData) {
        if (imageData == null) {
            return;
        }
        try {
            writeFile(getImageFile(context, key), imageData);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save the image of " + key, e);
            return;
        }
        synchronized (ComplicationsData.class) {
            Refresh refresh = refreshes.get(key);
            if (refresh != null) {
                refresh.refreshed = true;
                refresh.lastRefresh = SystemClock.elapsedRealtime();
            }
        }
        requestUpdate(context, key);
    }

    /** The image held for the key, or null when there is none. */
    public static byte[] getImage(Context context, String key) {
        File file = getImageFile(context, key);
        if (!file.isFile()) {
            return null;
        }
        try {
            return readFile(file);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read the image of " + key, e);
            return null;
        }
    }

    /**
     * Called by the key's provider for each update request: remembers the provider for the key,
     * runs the key's refresher when its period has passed since the last refresh or image, and
     * schedules the next update request for when the period is up.
     */
    static void onUpdateRequest(Context context, String key, ComponentName provider) {
        SharedPreferences preferences = getPreferences(context);
        if (!provider.flattenToString().equals(preferences.getString(key, null))) {
            preferences.edit().putString(key, provider.flattenToString()).apply();
        }

        ComplicationRefresher due = null;
        synchronized (ComplicationsData.class) {
            Refresh refresh = refreshes.get(key);
            if (refresh == null) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (!refresh.refreshed || now - refresh.lastRefresh >= refresh.period) {
                refresh.refreshed = true;
                refresh.lastRefresh = now;
                due = refresh.refresher;
            }
            scheduleUpdate(context.getApplicationContext(), key, refresh, refresh.lastRefresh + refresh.period - now);
        }
        if (due != null) {
            due.refreshComplication();
        }
    }

    private static void scheduleUpdate(final Context context, final String key, Refresh refresh, long delay) {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (refresh.pendingUpdate != null) {
            handler.removeCallbacks(refresh.pendingUpdate);
        }
        refresh.pendingUpdate = new Runnable() {
            @Override
            public void run() {
                requestUpdate(context, key);
            }
        };
        handler.postDelayed(refresh.pendingUpdate, Math.max(0, delay));
    }

    /** Asks the system to update the complications of the key's provider, if it has had a request. */
    private static void requestUpdate(Context context, String key) {
        String provider = getPreferences(context).getString(key, null);
        if (provider != null) {
            new ComplicationProviderUpdateRequester(context, ComponentName.unflattenFromString(provider)).requestUpdateAll();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static File getImageFile(Context context, String key) {
        return new File(new File(context.getFilesDir(), "complications"), key);
    }

    /** Writes a temporary file of its own and renames it, so a reader never sees half an image. */
    private static void writeFile(File file, byte[] data) throws IOException {
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File temp = File.createTempFile("tmp-" + file.getName(), null, folder);
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot rename " + temp + " to " + file);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }
}
