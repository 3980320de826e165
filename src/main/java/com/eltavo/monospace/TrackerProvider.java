/*
 * Lazily builds one Google Analytics tracker and caches it in a static map keyed by TrackerName,
 * so later calls return the same Tracker. APP_TRACKER is the only key. The first call configures
 * the shared GoogleAnalytics instance and the new tracker before storing it.
 */
package com.eltavo.monospace;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class TrackerProvider {

    private static final String PROPERTY_ID = "UA-00000000-0";


    public enum TrackerName {
        APP_TRACKER,
    }

    private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private static Tracker tracker;

    public TrackerProvider() {
        super();
    }

    public static Tracker getTracker(Context c) {
        if (!mTrackers.containsKey(TrackerName.APP_TRACKER)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(c);
            // Queued hits are dispatched every 1800 seconds, that is every 30 minutes.
            analytics.setLocalDispatchPeriod(1800);

            Tracker t = analytics.newTracker(PROPERTY_ID);
            // Turns on advertising-ID collection, automatic activity tracking and
            // uncaught-exception reporting for this tracker.
            t.enableAdvertisingIdCollection(true);
            t.enableAutoActivityTracking(true);
            t.enableExceptionReporting(true);
            mTrackers.put(TrackerName.APP_TRACKER,t);
        }
        return mTrackers.get(TrackerName.APP_TRACKER);
    }
}
