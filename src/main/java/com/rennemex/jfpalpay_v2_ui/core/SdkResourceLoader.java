package com.rennemex.jfpalpay_v2_ui.core;

import android.nfc.NfcAdapter;

import com.rennemex.jfpalpay_v2_dl.loadrestask.LoadResListener;

import java.util.List;

/**
 * 资源加载实现，工作内容主要包括资源加载 
 */
public interface SdkResourceLoader extends DeviceModule,NfcModule {

    /** 资源加载完成的回调 */
    public interface LoadCompleteListener extends LoadResListener {
    }

    /** 手机提供的交易设备 */
    List<String> getDevices();

    /** NFC设备，手机没有NFC时为null */
    NfcAdapter getNfcDevice();
}
