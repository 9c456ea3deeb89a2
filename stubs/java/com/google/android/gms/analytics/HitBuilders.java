package com.google.android.gms.analytics;

// Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics): builds
// the parameter map of an event hit, which the stand-in Tracker then drops.

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder set(String key, String value) {
            hit.put(key, value);
            return this;
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
