/*
 * Turns analytics messages from the watch into Google Analytics hits and sends them through the
 * phone's tracker. Each path reads its fields from the stream in a fixed order that must match
 * what the watch writes. Events and split tests are built with HitBuilders, while page views and
 * timings are built as raw parameter maps. Unknown paths are ignored, and nothing is sent while no
 * tracker is available.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's end of the watch's CompanionAppAnalytics: the watch's hits, read in the order the
 * watch writes them, go out through the phone's tracker.
 */
public class CompanionAppAnalytics implements Connection.Protocol
{
    private static final String LOG_EVENT       = "/analytics_log_event";
    private static final String LOG_PAGE_VIEW   = "/analytics_log_pageview";
    private static final String LOG_SCREEN      = "/analytics_log_screen";
    private static final String LOG_USER_TIMING = "/analytics_usertiming";
    private static final String LOG_CONVERSION  = "/analytics_conversion";
    private static final String LOG_SPLIT_TEST  = "/analytics_splittest";

    @Override public void init(Context context, Connection conn)
    {
    }

    @Override public void onConnected()
    {
    }

    @Override public void onDisconnected()
    {
    }

    @Override public void onMessageReceived(String node, String path, ObjectInputStream ds) throws Exception
    {
        Map<String, String> hit;
        switch (path)
        {
            case LOG_EVENT:
                hit = new HitBuilders.EventBuilder(ds.readUTF(), ds.readUTF()).build();
                break;
            case LOG_SCREEN:
                hit = new HitBuilders.EventBuilder(ds.readUTF(), ds.readUTF()).build();
                break;
            case LOG_PAGE_VIEW:
                // These are Measurement Protocol keys: &t is the hit type, &dp the page path and
                // &dt its title, read in that order.
                hit = new HashMap<String, String>();
                hit.put("&t", "pageview");
                hit.put("&dp", ds.readUTF());
                hit.put("&dt", ds.readUTF());
                break;
            case LOG_USER_TIMING:
                hit = new HashMap<String, String>();
                // &utc, &utv and &utl take the category, variable and label; &utt is the duration,
                // sent as the decimal text of the long read last.
                hit.put("&t", "timing");
                hit.put("&utc", ds.readUTF());
                hit.put("&utv", ds.readUTF());
                hit.put("&utl", ds.readUTF());
                hit.put("&utt", String.valueOf(ds.readLong()));
                break;
            case LOG_CONVERSION:
                hit = new HitBuilders.EventBuilder("Split Test", "Conversion").set("&el", ds.readUTF()).build();
                break;
            case LOG_SPLIT_TEST:
                // The split test's name becomes the action and its int variant, as decimal text,
                // the label; variant 2, for example, sends label "2".
                hit = new HitBuilders.EventBuilder("Split Test", ds.readUTF()).set("&el", String.valueOf(ds.readInt())).build();
                break;
            // An unknown path returns before the tracker is looked up, so nothing is sent.
            default:
                return;
        }
        Tracker tracker = GoogleAnalyticsService.getTracker();
        // With no tracker yet, the hit is dropped and not kept for later.
        if (tracker != null) tracker.send(hit);
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }
}
