/*
 * Registers a single native module, TyPos, with React Native for each application context and
 * supplies no view managers, so the package adds callable bridge methods but no native UI
 * components.
 */
package com.talronex.ty;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TYMposPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new list each call, so a reloaded context gets only its own module.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new TyPos(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list means no custom native views are exposed to JavaScript.
        return Collections.emptyList();
    }
}
