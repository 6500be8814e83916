package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResultFiller;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.SdkLogger;

/**
 * 订单认证回调接口
 * 使用ID_ORDER_AUTH_SUCCESS通知认证结果
 */
class OrderAuthSuccessCallback extends ResponseCallback {

	final PayBase payBase;

	final PayCallStateListener callback;

	OrderAuthSuccessCallback(PayBase payBase, PayCallStateListener callback) {
		this.payBase = payBase;
		this.callback = callback;
	}

	@Override
	protected void onSuccess(ResponseBuilder result) {
		callback.workCall(result);
	}

	/**
	 * It is the failure path, not onSuccess, that fills orderInfo and reports ID_ORDER_AUTH_SUCCESS.
	 * Here orderInfo must be non-null, since it is not checked.
	 */
	@Override
	protected void onFailure(ResponseBuilder result) {
		// Must run before the log line and the message read, because both take their values from
		// orderInfo after filling.
		new ResultFiller().fill(result, this.payBase.orderInfo);
		SdkLogger.log("sysOrderId %s", this.payBase.orderInfo.getSysOrderId());
		callback.onStateCall(PayCallStateListener.ID_ORDER_AUTH_SUCCESS,
				this.payBase.orderInfo.getOrderAuthMessage());
	}
}
