/*
 * Forwards a T1 withdrawal response to workCall on both success and failure. The listener receives
 * it as JSON through onSuccessCall, or as null if conversion fails.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/** 
 * 提现Ｔ＋１的回调结果 
 */
class WithdrawalT1Callback extends ResponseCallback{
	final PayBase payBase;

	final PayCallStateListener callback;

	WithdrawalT1Callback(PayBase payBase, PayCallStateListener callback) {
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
