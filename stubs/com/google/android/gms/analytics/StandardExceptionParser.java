/*
 * Stand-in for Google Analytics' StandardExceptionParser (its implementation is not served): a
 * plain stand-in describing an exception by its root cause's class, the frame where it was thrown
 * and the thread name. Not final: callers subclass it to override getDescription.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser implements ExceptionParser {
    private final List<String> packages = new ArrayList<String>();

    /**
     * additionalPackages (may be null) name packages whose frames are preferred when choosing the
     * frame to report; the context's own package is always included.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null && context.getPackageName() != null) {
            packages.add(context.getPackageName());
        }
        if (additionalPackages != null) {
            for (String p : additionalPackages) {
                if (p != null && !p.isEmpty()) {
                    packages.add(p);
                }
            }
        }
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        if (t == null) {
            return "Unknown exception {" + threadName + "}";
        }
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder(root.getClass().getSimpleName());
        StackTraceElement frame = chooseFrame(root.getStackTrace());
        if (frame != null) {
            sb.append(" (@").append(frame.getClassName()).append(':')
                    .append(frame.getMethodName()).append(':')
                    .append(frame.getLineNumber()).append(')');
        }
        sb.append(" {").append(threadName).append('}');
        return sb.toString();
    }

    private StackTraceElement chooseFrame(StackTraceElement[] frames) {
        if (frames == null || frames.length == 0) {
            return null;
        }
        for (StackTraceElement f : frames) {
            for (String p : packages) {
                if (f.getClassName().startsWith(p)) {
                    return f;
                }
            }
        }
        return frames[0];
    }
}
