/*
 * Plain stand-in for Google Analytics (an analytics service, not rebuilt): it hands out trackers
 * and sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public void setDryRun(boolean dryRun) {
    }

    public void setAppOptOut(boolean optOut) {
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker();
    }
}
