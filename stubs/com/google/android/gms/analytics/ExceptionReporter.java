/*
 * Stand-in for Google Analytics' ExceptionReporter (its implementation is not served): a real
 * Thread.UncaughtExceptionHandler that describes the crash with its parser, sends it through the
 * tracker (which drops it), then hands the exception on to the original handler.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler,
            Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
        this.exceptionParser = new StandardExceptionParser(context, null);
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            String threadName = thread != null ? thread.getName() : null;
            String description = exceptionParser != null
                    ? exceptionParser.getDescription(threadName, throwable)
                    : String.valueOf(throwable);
            if (tracker != null) {
                Map<String, String> hit = new HashMap<String, String>();
                hit.put("hitType", "exception");
                hit.put("description", description);
                hit.put("fatal", "1");
                tracker.send(hit);
            }
        } catch (RuntimeException e) {
            // reporting must never stop the exception from reaching the original handler
        }
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
