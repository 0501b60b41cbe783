// Stand-in for Google Analytics' HitBuilders: builds the parameter map of a hit (the stand-in Tracker drops it).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder setCategory(String category) {
            // These keys differ from Analytics, which uses &ec, &ea and &ev.
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class ScreenViewBuilder {
        /**
         * Drops the dimension.
         */
        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            return this;
        }
    }
}
