package com.rennemex.jfpalpay_v2_ui.core;

/**
 * 提现模块，包括提现，T+1提现，以及查询服务
 */
public interface WithdrawalModule extends PayModule {

}
