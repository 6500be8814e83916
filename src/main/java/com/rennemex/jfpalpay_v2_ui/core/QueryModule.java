package com.rennemex.jfpalpay_v2_ui.core;

/**
 * 查询模块，主要用于实现流水与结算查询的相关支持 
 */
public interface QueryModule extends PayModule {

}
