/*
 * Handles the order-authentication response. Success is turned into JSON through workCall, while
 * failure writes into the shared PayBase.orderInfo and reports through onStateCall instead of
 * onSuccessCall.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResultFiller;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * 订单认证完成回调接口 
 */
class AuthCompleteCallback extends ResponseCallback {

	final PayBase payBase;

	final PayCallStateListener callback;

	AuthCompleteCallback(PayBase payBase, PayCallStateListener callback) {
		this.payBase = payBase;
		this.callback = callback;
	}

	@Override
	protected void onSuccess(ResponseBuilder result) {
		callback.workCall(result);
	}

	/**
	 * The failure path marks authentication complete and reports ID_ORDER_AUTH_SUCCESS. If orderInfo
	 * is null, the listener receives no callback at all.
	 */
	@Override
	protected void onFailure(ResponseBuilder result) {
		if (this.payBase.orderInfo != null) {
			this.payBase.orderInfo.setAuthComplete(true);
			// Filling has to come before the message read in the next call, which takes its text
			// from the filled orderInfo.
			new ResultFiller().fill(result, this.payBase.orderInfo);
			callback.onStateCall(PayCallStateListener.ID_ORDER_AUTH_SUCCESS,
					this.payBase.orderInfo.getOrderAuthMessage());
		}
	}
}
