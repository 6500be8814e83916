// Stand-in for the payment SDK's native library: it keeps the environment flag it is given.
package com.dianshua.paysdk.jni;

public class DSSDKNativeSupport {

    private static final DSSDKNativeSupport INSTANCE = new DSSDKNativeSupport();
    private int environmentFlag = -1;

    public static DSSDKNativeSupport getInstance() {
        return INSTANCE;
    }

    public void setEnvironmentFlag(int flag) {
        environmentFlag = flag;
    }
}
