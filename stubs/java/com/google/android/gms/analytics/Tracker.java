package com.google.android.gms.analytics;

// Stand-in for Google Analytics' Tracker (see GoogleAnalytics): records and
// sends nothing.

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void set(String key, String value) {
    }

    public void send(Map<String, String> hit) {
    }
}
