/*
 * Forwards a no-card payment response, successful or not, to the listener's workCall. Any
 * difference between the two outcomes has to come from the response fields.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * 无卡支付回调接口 
 */
class NoCardPayCallback extends ResponseCallback {

	final PayBase payBase;

	final PayCallStateListener callback;

	NoCardPayCallback(PayBase payBase, PayCallStateListener callback) {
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
