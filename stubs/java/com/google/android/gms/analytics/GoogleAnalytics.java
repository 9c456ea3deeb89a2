package com.google.android.gms.analytics;

// Stand-in for Google Analytics (play-services-analytics): Maven Central's releases either need
// an implementation served only by Google's Maven or clash with firebase's play-services-basement
// (see the README). An analytics service is not rebuilt: this plain stand-in hands out trackers
// that record and send nothing.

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
        // The configuration resource is not read here, unlike the real library.
        return new Tracker();
    }
}
