package com.rennemex.jfpalpay_v2_ui.core;

/**
 * 卡片安全模块
 */
public interface CardModule extends PayModule {


}
