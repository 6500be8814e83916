/*
 * Receives the payment result broadcast and hands it to PayBase's current listener. It builds a
 * ResponseBuilder from the PAY_CODE and PAY_MSG extras, tags it with PayBase.payType, and passes
 * it to workCall.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * 结果回调广播接收器
 */
class PayResultReceiver extends BroadcastReceiver {
	
	final PayBase payBase;
	
	PayResultReceiver(PayBase payBase) {
		this.payBase = payBase;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored, and the receiver stays registered.
		if ("com.rennemex.jfpalpay.pay.result".equals(intent.getAction())) {
			if (payBase.callStateListener != null) {
				ResponseBuilder result = new ResponseBuilder(
						intent.getStringExtra(RenneMexPay.PAY_CODE),
						intent.getStringExtra(RenneMexPay.PAY_MSG));
				result.setPayType(payBase.payType);
				payBase.callStateListener.workCall(result);
			}

			// Runs whether or not a listener is set, so each registration handles at most one
			// result broadcast.
			context.unregisterReceiver(this);
		}
	}
}
