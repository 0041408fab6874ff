// Stand-in for Google Analytics' HitBuilders: each builder gathers a hit's fields (Measurement Protocol names) into a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder {
        /**
         * Field keys here are bare, such as "t" and "ec", whereas the library's builders store
         * them with a leading "&", as in "&t" and "&ec".
         */
        protected final Map<String, String> hit = new HashMap<String, String>();

        protected HitBuilder(String hitType) {
            hit.put("t", hitType);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("ev", Long.toString(value));
            return this;
        }
    }

    public static class TimingBuilder extends HitBuilder {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            hit.put("utc", category);
            return this;
        }

        public TimingBuilder setValue(long value) {
            hit.put("utt", Long.toString(value));
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            hit.put("utv", variable);
            return this;
        }

        public TimingBuilder setLabel(String label) {
            hit.put("utl", label);
            return this;
        }
    }

    public static class SocialBuilder extends HitBuilder {
        public SocialBuilder() {
            super("social");
        }

        public SocialBuilder setNetwork(String network) {
            hit.put("sn", network);
            return this;
        }

        public SocialBuilder setAction(String action) {
            hit.put("sa", action);
            return this;
        }

        public SocialBuilder setTarget(String target) {
            hit.put("st", target);
            return this;
        }
    }

    public static class AppViewBuilder extends HitBuilder {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class ExceptionBuilder extends HitBuilder {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            hit.put("exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            hit.put("exf", fatal ? "1" : "0");
            return this;
        }
    }
}
