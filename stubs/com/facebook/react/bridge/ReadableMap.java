// Stand-in for React Native's ReadableMap (the host): a JS object handed to a native method.
package com.facebook.react.bridge;

public interface ReadableMap {

    String getString(String name);
}
