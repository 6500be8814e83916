/*
 * Shows the order carried in the PayInfo extra and starts the trade as soon as the screen is
 * created. NFC foreground dispatch is on only between onResume and onPause, and each tag intent
 * goes to the SDK, which reads the card and sends the order that was waiting for it. The listener
 * shows progress and errors, and only success ends the screen.
 */
package com.rennemex.jfpalpay_v2_ex_ui.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NFC支付界面：显示订单，读取贴近手机的卡并通过RenneMexPay支付。结束时以结果JSON（RenneMexPay.PAY_MSG）
 * 作为Activity的结果返回，并发出支付结果广播（PAY_CODE为结果码，PAY_MSG为平台应答）。
 */
public class DetailsActivity extends Activity {

    private TextView stateView;

    /**
     * State and error calls only change the status text, so after a failed card read the screen
     * stays open and the waiting order is sent with the next card.
     */
    private final PayCallStateListener listener = new PayCallStateListener() {
        @Override
        public void onStateCall(String id, String msg) {
            stateView.setText(msg);
        }

        @Override
        public void onErrorStateCall(ResultCodes resultCode) {
            stateView.setText(resultCode.getMsg());
        }

        @Override
        public void onSuccessCall(String result, Object... args) {
            finishWith(result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen needs this extra; without it onCreate fails on the first getter.
        PayInfo payInfo = (PayInfo) getIntent().getSerializableExtra(RenneMexPay.PAY_PAY_INFO);
        TextView orderView = new TextView(this);
        orderView.setText("金额：" + payInfo.getAmount() + "\n商户：" + payInfo.getMerchantCode() + "\n" + payInfo.getGoodsDesc());
        stateView = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(orderView);
        layout.addView(stateView);
        setContentView(layout);
        // Called before onResume opens NFC; with no card read yet the SDK keeps the order and
        // reports that it is waiting for a card.
        RenneMexPay.getInstance().trade(payInfo, listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 1 means tags will arrive here, 0 that NFC is off and -1 that the phone has none; only
        // the last two change the status.
        int nfc = RenneMexPay.getInstance().openNfc(this);
        if (nfc < 1) {
            stateView.setText(nfc < 0 ? "本机不支持NFC" : "请打开NFC");
        }
    }

    @Override
    protected void onPause() {
        // Dispatch is turned off before super.onPause, while the activity is still in the
        // foreground.
        RenneMexPay.getInstance().disableNFC(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // false is passed as serviceStart; the SDK reads the card from this intent.
        RenneMexPay.getInstance().onNewIntent(this, false, intent);
    }

    private void finishWith(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // Sent only when the result parses as JSON: the "code" text and the text of the
            // "result" object.
            sendBroadcast(new Intent("com.rennemex.jfpalpay.pay.result")
                    .putExtra(RenneMexPay.PAY_CODE, json.optString("code"))
                    .putExtra(RenneMexPay.PAY_MSG, json.optJSONObject("result").toString()));
        } catch (JSONException e) {
            // No result to broadcast; the screen still ends with what it got.
        }
        // The screen always ends with RESULT_OK and the raw result text, whether or not the
        // broadcast was sent.
        setResult(RESULT_OK, new Intent().putExtra(RenneMexPay.PAY_MSG, result));
        finish();
    }
}
