/*
 * One request outcome. The SDK code and message are fixed at construction, while the pay type is
 * set afterwards and stays null until then. ResponseJsonParser reads all three to build the
 * caller's JSON.
 */
package com.rennemex.jfpalpay_v2_ui.request.builder;

/**
 * 一次请求的结果：SDK的结果码，平台的应答（JSON文本，无法连接平台时为说明文字），以及支付方式
 */
public class ResponseBuilder {

    private final String code;
    private final String msg;
    private String payType;

    public ResponseBuilder(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }
}
