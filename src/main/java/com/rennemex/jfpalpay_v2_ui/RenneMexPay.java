/*
 * Gives the SDK one shared entry point. getInstance builds the object on first use and returns the
 * same one after that. Every operation method overrides PayBase and passes its arguments on
 * unchanged, so all behaviour comes from the superclass, including how nulls and failures are
 * handled. The private constructor is guarded by the creatingInstance flag, so only getInstance
 * can build the object; a reflective construction finds the flag false and throws.
 */
package com.rennemex.jfpalpay_v2_ui;

import android.content.Context;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_ui.core.PayBase;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;

import java.util.HashMap;

/**
 * Pay Service API 支付服务类，单例模式。请通过 RenneMexPay.getInstance() 创建对象后再调用其他的API.
 */
public class RenneMexPay extends PayBase {

    /**
     * Null until the first getInstance call. No code in this class sets it back to null, so
     * destroy() leaves the same instance in place.
     */
    private static RenneMexPay _instance;
    /**
     * A one-shot permit. getInstance flips it to true and the constructor flips it back to false,
     * so it is true only during that single construction.
     */
    private static boolean creatingInstance;

    private RenneMexPay() {
        try {
            // Passes only when getInstance() has just toggled creatingInstance. Otherwise the
            // exception reaches the caller, so no other instance is made.
            if (!creatingInstance) {
                throw new IllegalAccessException("不允许通过反射方式创建.");
            } else {
                // Uses up the permit, so any later reflective construction finds the flag false
                // again.
                creatingInstance = !creatingInstance;

            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // Rethrown as an unchecked exception so the constructor needs no throws clause. A
            // reflective caller gets it wrapped in InvocationTargetException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Values for PayInfo.setAppType. A new PayInfo starts with GENERALDUTY_SDK.
     */
    public static final String KDB_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardSwiperActivity-kdb";
    public static final String YMI_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-ymi";
    public static final String GENERALDUTY_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-dst";

    /**
     * Intent extra keys. PayResultReceiver reads PAY_CODE and PAY_MSG from the result broadcast to
     * build its ResponseBuilder.
     */
    public static final String PAY_CODE = "com.rennemex.jfpalpay.code";
    public static final String PAY_MSG = "com.rennemex.jfpalpay.msg";
    public static final String PAY_PAY_INFO = "com.rennemex.jfpalpay.payInfo";

    public static final int RESULT_CODE_CARD_PAY = 101;
    public static final int RESULT_CODE_NO_CARD_PAY = 102;
    public static final int RESULT_CODE_UNION_PAY = 103;

    public static final String SDK_VERSION = "1.2.6";

    /**
     * 获取SDK实例
     *
     * @return RenneMexPay
     */
    public static RenneMexPay getInstance(){

        // Trace: on the first call _instance is null, the flag goes from false to true, and the
        // constructor sees true, resets it to false and the object is stored. On the second call
        // the branch is skipped and the stored object is returned.
        if(_instance == null){
            // Must run before the constructor, whose guard expects creatingInstance to be true.
            creatingInstance = !creatingInstance;
            _instance = new RenneMexPay();
        }

        return _instance;
    }
    /**
     * 初始化设置需要加载的模块
     * @param rennemexEnvironment 当前的可用环境
     */
    @Override
    public void init(Context context, RennemexEnvironment rennemexEnvironment){
        // The environment's setters have already written their URLs into UrlConfig when they were
        // called, so those values are in effect before this forwarding call.
        super.init(context, rennemexEnvironment);
    }


    /**
     * Like every override below, this forwards to PayBase and adds no checks of its own.
     */
    @Override
    public void onNewIntent(Context context, boolean serviceStart, Intent openIntent) {
        super.onNewIntent(context, serviceStart, openIntent);
    }

    @Override
    public void showQRcode(String qrcode, String fee, PayCallStateListener callback) {
        super.showQRcode(qrcode, fee, callback);
    }

    @Override
    public void qrPayResult(PayInfo info, ResponseCallback callback) {
        super.qrPayResult(info,  callback);
    }

    @Override
    public void queryAccountMoney(Context context, PayInfo info,
                                  PayCallStateListener callback) {
        super.queryAccountMoney(context, info,  callback);
    }

    @Override
    public void orderAuth(Context context, PayInfo payInfo,
                          PayCallStateListener callBack) {
        super.orderAuth(context, payInfo,  callBack);
    }

    @Override
    public void trade(PayInfo payInfo, PayCallStateListener callBack) {
        super.trade(payInfo,  callBack);
    }

    @Override
    public void withdrawalsTask(Context context, PayInfo payInfo,
                                PayCallStateListener callBack) {
        super.withdrawalsTask(context, payInfo,  callBack);
    }

    @Override
    public void withdrawalsT1Task(Context context, PayInfo payInfo,
                                  PayCallStateListener callBack) {
        super.withdrawalsT1Task(context, payInfo,  callBack);
    }

    @Override
    public void executeTask(Context context, String methodName, HashMap<String,Object> map, HashMap<String,Object> stateMap,PayCallStateListener callBack) {
		super.executeTask(context, methodName, map,stateMap,  callBack);
	}

    @Override
    public void queryWithdrawalsAccountTask(Context context, PayInfo payInfo,
                                            PayCallStateListener callBack) {
        super.queryWithdrawalsAccountTask(context, payInfo,  callBack);
    }

    @Override
	public void noCardPay(Context context, PayInfo payInfo,
			PayCallStateListener callBack) {
        super.noCardPay(context, payInfo,  callBack);
	}
    @Override
    public void unionQRPay(Context context, PayInfo payInfo, PayCallStateListener callback) {
        super.unionQRPay(context, payInfo,  callback);
    }


    @Override
    public int openNfc(Context context) {
        // Returns PayBase's int result unchanged.
        return super.openNfc(context);
    }

    @Override
    public void disableNFC(Context context) {
        super.disableNFC(context);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void getTransFlowString(Context context, HashMap<String, Object> map, PayCallStateListener callback) {
        super.getTransFlowString(context, map, callback);
    }

    @Override
    public void getTransFlowDetailString(Context context, HashMap<String, Object> map, PayCallStateListener callback) {
        super.getTransFlowDetailString(context, map, callback);
    }

    /**
     * 云端连接
     * @param context     Activity Context
     * @param info        PayInfo info
     * @param callback    Connect Callback
     */
    @Override
    public void connect(Context context, PayInfo info, PayCallStateListener callback){
        super.connect(context, info,  callback);
    }

    @Override
    public void setConnectTimeout(int rep, int conn, int read) {
        // The three timeouts are passed on in the order rep, conn, read.
        super.setConnectTimeout(rep, conn, read);
    }
}
