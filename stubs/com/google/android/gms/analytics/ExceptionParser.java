/*
 * Stand-in for Google Analytics' ExceptionParser interface (its implementation is not served):
 * turns an uncaught exception into the short description that is reported.
 */
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
