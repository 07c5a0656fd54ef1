// Plain stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), written for this
// app from how it calls it; not the real library. send() writes the hit to android.util.Log, tag
// GoogleAnalytics.LOG_TAG, level INFO, as "hit " + a JSON object of its fields in key order: the
// builder's fields (hitType, category, action, label), the tracker's screenName if set, trackingId.
package com.google.android.gms.analytics;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;
    private String screenName;
    private boolean exceptionReporting;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Kept only; the stand-in reports no exceptions. */
    public void enableExceptionReporting(boolean enable) {
        this.exceptionReporting = enable;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>();
        hit.put("trackingId", String.valueOf(trackingId));
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    hit.put(e.getKey(), e.getValue());
                }
            }
        }
        Log.i(GoogleAnalytics.LOG_TAG, "hit " + new JSONObject(hit));
    }
}
