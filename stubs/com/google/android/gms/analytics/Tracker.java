/*
 * Stand-in for Google Analytics' Tracker (its implementation is not served): a plain stand-in that
 * drops hits; nothing is kept and nothing goes to the network.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /** Drops the hit: there is no analytics back end behind this stand-in. */
    public void send(Map<String, String> params) {
        // nothing is kept or sent
    }
}
