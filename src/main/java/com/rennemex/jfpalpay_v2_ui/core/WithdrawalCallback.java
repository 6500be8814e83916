/*
 * Passes a withdrawal response to the listener's workCall whether the request succeeded or failed.
 * Only the response content tells the two apart.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * 提现任务回调结果 
 */
class WithdrawalCallback extends ResponseCallback {

	final PayBase payBase;

	final PayCallStateListener callback;

	WithdrawalCallback(PayBase payBase, PayCallStateListener callback) {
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
