/*
 * Delivers a union pay response to the listener. onSuccess and onFailure both call workCall with
 * no extra args, so the listener's args array is empty.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/** 
 * 银联支付的回调结果
 */
class UnionPayCallback extends ResponseCallback{
	
	final PayBase payBase;
	
	final PayCallStateListener callback;
	
	UnionPayCallback(PayBase payBase, PayCallStateListener callback) {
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
