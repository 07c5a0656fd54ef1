// Plain stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics), written for this
// app from how it calls it; not the real library. Each builder puts its hit's fields into the map it
// builds: "hitType" ("screenview" or "event"), and for events "category", "action", "label".
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static final String HIT_TYPE = "hitType";
    public static final String CATEGORY = "category";
    public static final String ACTION = "action";
    public static final String LABEL = "label";

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(HIT_TYPE, "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<>();

        public EventBuilder setCategory(String category) {
            put(CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            put(ACTION, action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            put(LABEL, label);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(fields);
            hit.put(HIT_TYPE, "event");
            return hit;
        }

        private void put(String key, String value) {
            if (value == null) {
                fields.remove(key);
            } else {
                fields.put(key, value);
            }
        }
    }
}
