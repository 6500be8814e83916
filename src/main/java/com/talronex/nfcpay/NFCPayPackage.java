/*
 * Registers the NFCPay native module with React Native, handing out one new NFCPay per context and
 * no view managers.
 */
package com.talronex.nfcpay;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NFCPayPackage  implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        // A new list each call, so a reloaded context gets only its own module.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NFCPay(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The module exposes no custom native views, so an empty list is returned.
        return Collections.emptyList();
    }
}
