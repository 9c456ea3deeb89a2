package com.google.android.gms.analytics;

// Stand-in for Google Analytics (play-services-analytics): its implementation is served only by
// Google's Maven, not Maven Central. An analytics service is not rebuilt: this plain stand-in
// hands out trackers that record and send nothing.

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker configured by the given XML resource (R.xml.global_tracker). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
