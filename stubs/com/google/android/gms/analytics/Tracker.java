// Stand-in for the Tracker of Google Analytics for Android (play-services-analytics), which no
// registry serves in a form that fits beside play-services-base 16. It keeps its settings and
// sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    private final String mTrackingId;
    private boolean mAdvertisingIdCollection;
    private boolean mAutoActivityTracking;
    private boolean mExceptionReporting;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    /**
     * Unlike the real Tracker, installs no uncaught-exception handler.
     */
    public void enableExceptionReporting(boolean enable) {
        mExceptionReporting = enable;
    }
}
