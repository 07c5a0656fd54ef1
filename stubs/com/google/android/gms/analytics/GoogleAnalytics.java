// Plain stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics), written for
// this app from how it calls it; not the real library and sends nothing anywhere: each hit a Tracker
// sends is written to android.util.Log under LOG_TAG (see Tracker).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    /** The log tag every hit is written under. */
    public static final String LOG_TAG = "GAv4-stand-in";

    private static GoogleAnalytics instance;

    private final Context context;
    private int localDispatchPeriod = 1800;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context app = context != null ? context.getApplicationContext() : null;
            instance = new GoogleAnalytics(app != null ? app : context);
        }
        return instance;
    }

    /** Kept only; the stand-in writes each hit at once. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        this.localDispatchPeriod = dispatchPeriodInSeconds;
    }

    public int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
