/*
 * Relays a transaction response by calling workCall from both onSuccess and onFailure. A failed
 * result therefore also reaches onSuccessCall, as JSON text, or as null when conversion fails.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * 交易模块(含刷卡，无卡，NFC)的回调实现 
 */
class SwipeCardCallback extends ResponseCallback {

    final PayBase payBase;

    final PayCallStateListener callback;

    SwipeCardCallback(PayBase payBase, PayCallStateListener callback) {
        this.payBase = payBase;
        this.callback = callback;
    }

    @Override
    protected void onSuccess(ResponseBuilder result) {
        callback.workCall(result);
    }

    @Override
    protected void onFailure(ResponseBuilder result) {
        callback.workCall(result);
    }
}
