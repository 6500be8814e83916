package com.rennemex.jfpalpay_v2_ui.core;

/**
 * 支撑业务核心组件参考接口，主要包括资源加载，工具，刷卡器，NFC模块支持
 */
public interface PayModule {
}
