// Stand-in for React Native's WritableMap (the host): a map a native module sends to JS.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {

    void putString(String key, String value);
}
