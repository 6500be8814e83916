/*
 * Passes an NFC read response to the listener through workCall on both success and failure, so
 * both arrive at onSuccessCall as JSON text. The stored payBase is not read here.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * NFC读卡模块的回调接口 
 */
class NfcReadCallback extends ResponseCallback {

	final PayBase payBase;

	final PayCallStateListener callback;

	NfcReadCallback(PayBase payBase, PayCallStateListener callback) {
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
