/*
 * Stand-in for the android-wear-crash-report library's phone part, CrashReport (not served by any
 * registry): it would receive the crashes the watch's CrashReporter sends. The watch's stand-in
 * sends none, so the listener set here is kept and never called.
 */
package fr.bravalin.androidwearcrashreport.mobile;

import android.content.Context;

public class CrashReport {

    /** A crash of the watch app, as the phone receives it. */
    public static class CrashInfo {
        private final Throwable throwable;

        public CrashInfo(Throwable throwable) {
            this.throwable = throwable;
        }

        public Throwable getThrowable() {
            return throwable;
        }
    }

    public interface IOnCrashListener {
        void onCrashReceived(CrashInfo crashInfo);
    }

    private static CrashReport instance;

    private IOnCrashListener listener;

    private CrashReport() {
    }

    /** Returns the one receiver for the process, created on first use. */
    public static synchronized CrashReport getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReport();
        }
        return instance;
    }

    public synchronized void setOnCrashListener(IOnCrashListener listener) {
        this.listener = listener;
    }
}
