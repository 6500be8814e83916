// Stand-in for React Native's ViewManager (the host); the packages here expose none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
