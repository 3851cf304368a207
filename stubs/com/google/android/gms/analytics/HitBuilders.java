/*
 * Stand-in for Google Play services analytics' HitBuilders, which no registry here serves: each
 * builder makes the hit as a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class HitBuilders {

    private static class HitBuilder {
        final Map<String, String> mHit = new TreeMap<String, String>();

        HitBuilder(String type) {
            // Hits here are keyed by plain field names such as "type" and "category", unlike the
            // library, whose builders key them by Measurement Protocol parameters such as "&t" and
            // "&ec".
            mHit.put("type", type);
        }

        public Map<String, String> build() {
            return new TreeMap<String, String>(mHit);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }
    }

    public static class ExceptionBuilder extends HitBuilder {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            mHit.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            mHit.put("fatal", String.valueOf(fatal));
            return this;
        }
    }
}
