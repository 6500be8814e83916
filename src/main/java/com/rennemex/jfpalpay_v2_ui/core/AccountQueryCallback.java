/*
 * Passes an account query response to the listener. Success and failure both go through workCall,
 * so only the response content tells them apart; payBase is stored but not read here.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * 账户余额的回调接口 
 */
class AccountQueryCallback extends ResponseCallback {

	final PayBase payBase;

	final PayCallStateListener callback;

	AccountQueryCallback(PayBase payBase, PayCallStateListener callback) {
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
