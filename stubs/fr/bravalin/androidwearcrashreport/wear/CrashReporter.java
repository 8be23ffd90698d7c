/*
 * Stand-in for the android-wear-crash-report library's CrashReporter (not served by any
 * registry): a plain stand-in that logs to android.util.Log and sends nothing to the phone.
 */
package fr.bravalin.androidwearcrashreport.wear;

import android.content.Context;
import android.util.Log;

public class CrashReporter {
    private static final String TAG = "CrashReporter";

    private static CrashReporter instance;

    private final Context context;
    private boolean started;

    private CrashReporter(Context context) {
        this.context = context;
    }

    /** Returns the one reporter for the process, created on first use. */
    public static synchronized CrashReporter getInstance(Context context) {
        if (instance == null) {
            Context app = context != null ? context.getApplicationContext() : null;
            instance = new CrashReporter(app != null ? app : context);
        }
        return instance;
    }

    /** Marks the reporter started; crashes are not collected or sent by this stand-in. */
    public synchronized void start() {
        if (!started) {
            started = true;
            Log.i(TAG, "crash reporting started (stand-in: crashes are not sent)");
        }
    }
}
