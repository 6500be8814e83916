/*
 * Base class for SDK listeners. onStateCall reports progress with one of the ID_ string codes,
 * onErrorStateCall carries a ResultCodes, and onSuccessCall receives the final result. Only
 * onSuccessCall is abstract, so a subclass overrides the other hooks only if it needs them; the
 * rest stay empty. The core callbacks hand their ResponseBuilder to workCall, which is final and
 * makes one onSuccessCall call in each branch.
 */
package com.rennemex.jfpalpay_v2_ui;

import com.rennemex.jfpalpay_v2_ui.util.ResponseJsonParser;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import org.json.JSONObject;

/**
 * 定义了回调的函数，分为状态回调和结果回调
 */
public abstract class PayCallStateListener {
    /** 封装的onCallState方法返回值,指示即将开始刷卡 */
    public static final String ID_CHECK_CARD = "0x1A1";
    /** 封装的onCallState方法返回值,指示刷卡阶段已经完成 */
    public static final String ID_SWIPE_CARD_COMPLETE = "0x1A2";
    /** 封装的onCallState方法返回值,指示出现错误 */
    public static final String ID_ERROR = "0x1A3";
    /** 封装的onCallState方法返回值,等待刷卡的状态报告 */
    public static final String ID_AWAIT_SWIPE_CARD = "0x1A4";
    /**
     * 封装的onCallState方法返回值,订单认证成功
     * */
    public static final String ID_ORDER_AUTH_SUCCESS = "0x1A5";
    /**
     * 封装的onCallState方法返回值,无卡支付发起回调方法
     */
    public static final String ID_NOCARD_PAY = "0x1A6";

    /**
     * 封装的onCallState方法返回值,NFC读卡回调（仅在NFC交易中回调）
     */
    public static final String ID_NFC_READ_CARD = "0x2A1";
    /**
     * 封装的onCallState方法返回值,NFC读卡完成回调（仅在NFC交易中回调）
     */
    public static final String ID_NFC_READ_CARD_COMPLETE = "0x2A2";
    /**
     * 封装的onCallState方法返回值,无卡支付展示的回调
     */
    public static final String ID_NOCARD_SHOW = "0x2A3";
    /**
     * 封装的onCallState方法返回值,NFC读卡完成
     */
    public static final String ID_NFC_READ_COMPLETE_FREE = "0x2A4";
    /**
     * 封装的onCallState方法返回值,NFC交易支付成功回调（仅在NFC交易支付成功时回调）
     */
    public static final String ID_NFC_PAY_SUCCESS = "0x2A5";
    /**
     * 封装的onCallState方法返回值,NFC交易支付失败回调（仅在NFC交易支付失败时回调）
     */
    public static final String ID_NFC_PAY_FAIL = "0x2A6";
    /**
     * 封装的onCallState方法返回值,开始订单认证
     */
    public static final String ID_ORDER_AUTH = "0x1A0";

    /**
     * 封装的onCallState方法回调，提供回调字符串与回调状态
     */
    public void onStateCall(final String id, final String msg) {}

    /**
     * 供sdk内部使用，交易过程中使用,保留
     */
    public void onStateCall(final String id, final ResponseBuilder msg) {}


    /**
     * 执行结果失败，回调 ResultCodes对象
     */
    public void onErrorStateCall(ResultCodes resultCode) {}


    /**
     * 执行结果成功，回调结果与参数args
     *
     * @param result
     * @param args
     */
    public abstract void onSuccessCall(String result, Object... args);

    /**
     * 将结果转换为JSON后回调onSuccessCall，转换失败时回调null
     * @param result
     * @param args
     */
    public final void workCall(ResponseBuilder result, Object... args) {
        // ResponseJsonParser does the conversion, and the only failure this method checks for is a
        // null return.
        JSONObject json = ResponseJsonParser.toJson(result);
        if (json != null) {
            // The JSON goes to the listener as text, and the caller's args are passed on
            // unchanged.
            onSuccessCall(json.toString(), args);
        } else {
            // On this branch the listener gets a null result and no args, even when args were
            // given.
            onSuccessCall(null);
        }
    }

}
