// Stand-in for React Native's Arguments (the host): createMap gives a plain map-backed WritableMap.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {

    public static WritableMap createMap() {
        return new MapArguments();
    }

    private static class MapArguments extends LinkedHashMap<String, String> implements WritableMap {

        @Override
        public String getString(String name) {
            return get(name);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }
    }
}
