package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_dl.loadrestask.LoadResListener;

/**
 * 资源加载实现，工作内容主要包括资源加载 
 */
public interface SdkResourceLoader extends DeviceModule,NfcModule {

    /** 资源加载完成的回调 */
    public interface LoadCompleteListener extends LoadResListener {
    }
}
