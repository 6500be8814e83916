/*
 * SDK-level result codes, each pairing a four-character code string with a user message. SUCCESS
 * means only that the platform answered, so callers still check the platform's code inside mate.
 */
package com.rennemex.jfpalpay_v2_ui.request;

/**
 * SDK自身的结果码：SUCCESS表示支付平台已应答，平台的结果在其应答的mate中
 */
public enum ResultCodes {

    SUCCESS("0000", "平台已应答"),
    NETWORK_ERROR("1001", "无法连接支付平台"),
    CARD_READ_ERROR("2001", "读卡失败，请重新贴卡");

    private final String code;
    private final String msg;

    ResultCodes(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
