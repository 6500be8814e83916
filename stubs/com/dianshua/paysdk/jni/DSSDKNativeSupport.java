// Stand-in for the payment SDK's native library, which takes the environment of the pay URL; the
// code here reads nothing back from it.
package com.dianshua.paysdk.jni;

public class DSSDKNativeSupport {

    private static final DSSDKNativeSupport INSTANCE = new DSSDKNativeSupport();

    public static DSSDKNativeSupport getInstance() {
        return INSTANCE;
    }

    public void setEnvironmentFlag(int flag) {
    }
}
