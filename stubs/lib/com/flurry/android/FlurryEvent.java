// Stand-in for Flurry (see FlurryAgent).
package com.flurry.android;

import java.util.HashMap;
import java.util.Map;

public enum FlurryEvent {
    /**
     * Only two of Flurry's standard events are defined, unlike Flurry's enum, which has many more.
     */
    AD_CLICK, AD_IMPRESSION;

    public static class Param {
        public static final Param AD_TYPE = new Param("fl.ad.type");
        final String name;

        Param(String name) {
            this.name = name;
        }
    }

    public static class Params {
        private final Map<String, String> values = new HashMap<>();

        public Params putString(Param param, String value) {
            values.put(param.name, value);
            return this;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
