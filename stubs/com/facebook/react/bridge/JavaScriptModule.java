// Stand-in for React Native's JavaScriptModule (the host): marks an interface implemented on the JS side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
