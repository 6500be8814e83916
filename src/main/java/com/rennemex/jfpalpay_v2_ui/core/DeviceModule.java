package com.rennemex.jfpalpay_v2_ui.core;

/**
 * 提供对设备读写的支持，包括刷卡器和NFC模块支持 
 */
public interface DeviceModule extends PayModule {

}
