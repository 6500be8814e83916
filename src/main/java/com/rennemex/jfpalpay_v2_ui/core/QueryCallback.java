/*
 * Relays a query response to the listener. onSuccess and onFailure are identical: each turns the
 * ResponseBuilder into JSON through workCall and delivers it to onSuccessCall.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * 查询模块的回调结果 
 */
class QueryCallback extends ResponseCallback {

	final PayBase payBase;

	final PayCallStateListener callback;

	QueryCallback(PayBase payBase, PayCallStateListener callback) {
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
