/*
 * Forwards a trade response to the listener through workCall for either outcome. payBase is
 * stored, but this class does not read it.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * 交易过程的回调接口 
 */
class TradeCallback extends ResponseCallback {

	final PayBase payBase;

	final PayCallStateListener callback;

	TradeCallback(PayBase payBase, PayCallStateListener callback) {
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
