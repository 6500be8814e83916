/*
 * Robolectric tests of the RenneMexPay SDK against a local PayPlatform server, with NFC forced on
 * and the HostIsoDep shadow supplying card tags. Each test calls an SDK entry point with a
 * Listener that records state reports, error codes and the final result string. call() waits for
 * that result and parses it. The JSON holds the SDK code under code, the platform answer under
 * result and the pay type under type, and mate() reduces the answer to the platform's code and
 * message. init points the singleton SDK at the platform's URL, and destroy stops both after each
 * test.
 */
package com.rennemex.jfpalpay_v2_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.ResponseJsonParser;
import com.rennemex.platform.PayPlatform;
import com.talronex.ReactHostTest;
import com.talronex.example.HostIsoDep;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostIsoDep.class)
public class RenneMexPayTest extends ReactHostTest {

    /**
     * The SDK is a singleton, so every test uses the same instance, set up in init and torn down
     * in destroy.
     */
    private final RenneMexPay pay = RenneMexPay.getInstance();
    private PayPlatform platform;

    /** Keeps what the SDK reports to a caller. */
    private static class Listener extends PayCallStateListener {
        final List<String> states = new ArrayList<>();
        final List<ResultCodes> errors = new ArrayList<>();
        /**
         * volatile because waitFor polls it while an SDK thread may set it.
         */
        volatile String result;

        @Override
        public void onStateCall(String id, String msg) {
            // Each state is kept as "id msg" so an assertion compares one string.
            states.add(id + " " + msg);
        }

        @Override
        public void onErrorStateCall(ResultCodes resultCode) {
            errors.add(resultCode);
        }

        @Override
        public void onSuccessCall(String result, Object... args) {
            this.result = result;
        }
    }

    @Before
    public void init() throws Exception {
        // The NFC feature, hardware and adapter are all switched on before init, so the SDK's NFC
        // path is available.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        platform = new PayPlatform();
        RennemexEnvironment environment = new RennemexEnvironment();
        // A new platform per test; its URL becomes the pay URL, so every request reaches this
        // server.
        environment.setPayURL(platform.url());
        pay.init(context, environment);
    }

    @After
    public void destroy() {
        pay.destroy();
        platform.stop();
    }

    /**
     * Every order is a NOCARD order of merchant M001. Tests pass an empty sysOrderId where the
     * platform is to assign one.
     */
    private static PayInfo order(String amount, String sysOrderId) {
        PayInfo info = new PayInfo();
        info.setAmount(amount);
        info.setMerchantCode("M001");
        info.setSysOrderId(sysOrderId);
        info.setPayType("NOCARD");
        return info;
    }

    /** Makes the call and returns the JSON its listener gets. */
    private JSONObject call(Consumer<Listener> call, Listener listener) throws Exception {
        call.accept(listener);
        // waitFor returns after five seconds even without a result, so the parse below runs on
        // whatever result then holds.
        waitFor(() -> listener.result != null);
        return new JSONObject(listener.result);
    }

    private JSONObject call(Consumer<Listener> call) throws Exception {
        return call(call, new Listener());
    }

    private static JSONObject answer(JSONObject json) throws Exception {
        return json.getJSONObject("result");
    }

    /** The platform's code and message, as "code msg". */
    private static String mate(JSONObject json) throws Exception {
        JSONObject mate = answer(json).getJSONObject("mate");
        return mate.getString("code") + " " + mate.getString("msg");
    }

    /**
     * Sends a card trade through executeTask with a fixed card number. The recorded trades feed
     * the balance and flow queries.
     */
    private JSONObject cardTrade(String merchant, String amount) throws Exception {
        HashMap<String, Object> trade = new HashMap<>();
        trade.put("merchantCode", merchant);
        trade.put("amount", amount);
        trade.put("card", Collections.singletonMap("cardNo", "6222021234567890123"));
        return call(l -> pay.executeTask(context, "trade", trade, null, l));
    }

    @Test
    public void orderAuthThenConnectCompletesTheOrder() throws Exception {
        Listener listener = new Listener();
        // orderAuth with an empty id gets an id assigned by the platform, which connect then
        // completes. The first state reported is the order-auth step.
        String sysOrderId = answer(call(l -> pay.orderAuth(context, order("20.00", ""), l), listener)).getString("sysOrderId");
        assertEquals(PayCallStateListener.ID_ORDER_AUTH + " 订单认证", listener.states.get(0));
        JSONObject connected = call(l -> pay.connect(context, order("20.00", sysOrderId), l));
        assertEquals("0000 认证完成", mate(connected));
        assertTrue(answer(connected).getBoolean("authComplete"));
    }

    @Test
    public void refusedOrderAuthAndConnectFillTheOrderAndReportItsMessage() throws Exception {
        Listener listener = new Listener();
        PayInfo refused = order("abc", "");
        // The amount "abc" is refused: the second state reports ID_ORDER_AUTH_SUCCESS with the
        // platform's message, and that message is also stored on the order.
        pay.orderAuth(context, refused, listener);
        waitFor(() -> listener.states.size() == 2);
        assertEquals(PayCallStateListener.ID_ORDER_AUTH_SUCCESS + " 金额无效", listener.states.get(1));
        assertEquals("金额无效", refused.getOrderAuthMessage());

        // An unknown order id, SO404, is reported the same way with the message 订单不存在.
        pay.connect(context, order("1.00", "SO404"), listener);
        waitFor(() -> listener.states.size() == 3);
        assertEquals(PayCallStateListener.ID_ORDER_AUTH_SUCCESS + " 订单不存在", listener.states.get(2));
        assertTrue(refused.isAuthComplete());
    }

    @Test
    public void noCardPayNeedsAKnownOrder() throws Exception {
        String sysOrderId = answer(call(l -> pay.orderAuth(context, order("8.00", ""), l))).getString("sysOrderId");
        Listener listener = new Listener();
        // noCardPay succeeds for an order the platform created, and an unknown id gets E102.
        assertEquals("0000 交易成功", mate(call(l -> pay.noCardPay(context, order("8.00", sysOrderId), l), listener)));
        assertEquals(PayCallStateListener.ID_NOCARD_PAY + " 无卡支付", listener.states.get(0));
        assertEquals("E102 订单不存在", mate(call(l -> pay.noCardPay(context, order("8.00", "SO404"), l))));
    }

    @Test
    public void unionQrPayGivesACodeWhosePaymentIsQueried() throws Exception {
        JSONObject qr = answer(call(l -> pay.unionQRPay(context, order("5.00", ""), l)));
        String sysOrderId = qr.getString("sysOrderId");
        // The QR code is "QR" followed by the assigned order id.
        assertEquals("QR" + sysOrderId, qr.getString("qrcode"));
        String[] paid = new String[1];
        // A raw ResponseCallback: "false" can only come from onSuccess, so the query answered with
        // mate code 0000 while the order is still unpaid.
        pay.qrPayResult(order("5.00", sysOrderId), new ResponseCallback() {
            @Override
            protected void onSuccess(ResponseBuilder result) {
                paid[0] = ResponseJsonParser.toJson(result).optJSONObject("result").optString("paid");
            }

            @Override
            protected void onFailure(ResponseBuilder result) {
                paid[0] = "failed";
            }
        });
        waitFor(() -> paid[0] != null);
        assertEquals("false", paid[0]);
    }

    @Test
    public void showQrCodeReportsTheCodeAndTakesOneResultBroadcast() throws Exception {
        // First creates a QR order; that call's own listener is not checked.
        pay.unionQRPay(context, order("5.00", ""), new Listener());
        Listener listener = new Listener();
        // showQRcode reports the code as a state, then waits for a pay-result broadcast carrying
        // the SDK code and the platform answer as text.
        pay.showQRcode("QRSO1", "5.00", listener);
        assertEquals(PayCallStateListener.ID_NOCARD_SHOW + " QRSO1", listener.states.get(0));
        Intent result = new Intent("com.rennemex.jfpalpay.pay.result").putExtra(RenneMexPay.PAY_CODE, "0000")
                .putExtra(RenneMexPay.PAY_MSG, "{\"mate\":{\"code\":\"0000\",\"msg\":\"交易成功\"}}");
        context.sendBroadcast(result);
        waitFor(() -> listener.result != null);
        JSONObject json = new JSONObject(listener.result);
        assertEquals("0000 交易成功", mate(json));
        // The result type is NOCARD, the pay type of the QR order.
        assertEquals("NOCARD", json.getString("type"));
        listener.result = null;
        // The first broadcast has been consumed, and the listener must not get the repeated one.
        context.sendBroadcast(result);
        settleAndCountEvents();
        assertEquals(null, listener.result);
    }

    @Test
    public void executeTaskReportsItsStatesThenSendsTheRequest() throws Exception {
        HashMap<String, Object> states = new HashMap<>();
        // The states map gives the message for a state id, reported before the request goes out.
        states.put(PayCallStateListener.ID_CHECK_CARD, "请刷卡");
        HashMap<String, Object> trade = new HashMap<>();
        trade.put("merchantCode", "M001");
        trade.put("amount", "3.00");
        Listener listener = new Listener();
        // The trade has no card entry, so the platform refuses it with E104.
        assertEquals("E104 没有卡片信息", mate(call(l -> pay.executeTask(context, "trade", trade, states, l), listener)));
        assertEquals(PayCallStateListener.ID_CHECK_CARD + " 请刷卡", listener.states.get(0));
    }

    @Test
    public void balanceIsTradesLessWithdrawals() throws Exception {
        // M001 trades 10.00 + 2.50 = 12.50, and M002's 99.00 is not counted. Withdrawing 4.00
        // leaves 8.50, so 8.51 exceeds it with E103, while 8.50 brings the balance to 0.00. The
        // withdrawal list holds the two successful withdrawals.
        cardTrade("M001", "10.00");
        cardTrade("M001", "2.50");
        cardTrade("M002", "99.00");
        assertEquals("12.50", answer(call(l -> pay.queryAccountMoney(context, order("", ""), l))).getString("balance"));
        assertEquals("8.50", answer(call(l -> pay.withdrawalsTask(context, order("4.00", ""), l))).getString("balance"));
        assertEquals("E103 余额不足", mate(call(l -> pay.withdrawalsT1Task(context, order("8.51", ""), l))));
        assertEquals("T1", answer(call(l -> pay.withdrawalsT1Task(context, order("8.50", ""), l))).getString("settle"));
        assertEquals("0.00", answer(call(l -> pay.queryAccountMoney(context, order("", ""), l))).getString("balance"));
        assertEquals(2, answer(call(l -> pay.queryWithdrawalsAccountTask(context, order("", ""), l))).getJSONArray("list").length());
    }

    @Test
    public void transFlowListsTheMerchantsTradesAndOneByItsOrder() throws Exception {
        String sysOrderId = answer(cardTrade("M001", "10.00")).getString("sysOrderId");
        cardTrade("M002", "7.00");
        HashMap<String, Object> query = new HashMap<>();
        query.put("merchantCode", "M001");
        // Only the M001 trade is listed; the M002 one is excluded.
        assertEquals(1, answer(call(l -> pay.getTransFlowString(context, query, l))).getJSONArray("list").length());
        query.put("sysOrderId", sysOrderId);
        // The detail lookup finds the trade by its order id, and SO404 gets E102.
        assertEquals("10.00", answer(call(l -> pay.getTransFlowDetailString(context, query, l))).getString("amount"));
        query.put("sysOrderId", "SO404");
        assertEquals("E102 订单不存在", mate(call(l -> pay.getTransFlowDetailString(context, query, l))));
    }

    @Test
    public void aPlatformOutOfReachAnswersWithTheSdksCode() throws Exception {
        // With the platform stopped and short timeouts, the SDK answers for itself. The outer code
        // is 1001, and the synthetic mate carries the same code and message.
        platform.stop();
        pay.setConnectTimeout(1, 500, 500);
        JSONObject json = call(l -> pay.queryAccountMoney(context, order("", ""), l));
        assertEquals(ResultCodes.NETWORK_ERROR.getCode(), json.getString("code"));
        assertEquals(ResultCodes.NETWORK_ERROR.getCode() + " " + ResultCodes.NETWORK_ERROR.getMsg(), mate(json));
    }

    @Test
    public void nfcTradeWaitsForTheCardAndRefusesATagWithoutOne() throws Exception {
        Listener listener = new Listener();
        pay.trade(order("6.00", ""), listener);
        // trade first asks for the card and then waits for a tag.
        assertEquals(PayCallStateListener.ID_AWAIT_SWIPE_CARD + " 请将银行卡贴近手机", listener.states.get(0));
        // A tag without card data yields CARD_READ_ERROR, not a result.
        pay.onNewIntent(activity, false, HostIsoDep.tagIntent("nocard"));
        assertEquals(ResultCodes.CARD_READ_ERROR, listener.errors.get(0));
        pay.onNewIntent(activity, false, HostIsoDep.tagIntent("6222021234567890123D25122011234"));
        waitFor(() -> listener.result != null);
        // After a readable tag, the fourth state is the read-complete report, and the answer's
        // cardNo matches the number at the start of the tag data.
        assertEquals(PayCallStateListener.ID_NFC_READ_CARD_COMPLETE + " 读卡完成", listener.states.get(3));
        assertEquals("6222021234567890123", answer(new JSONObject(listener.result)).getString("cardNo"));

        // The tag is delivered before trade is called, yet the next trade still reads this second
        // card. The platform has recorded the trades.
        pay.onNewIntent(activity, false, HostIsoDep.tagIntent("6222029876543210987D26010000000"));
        JSONObject second = call(l -> pay.trade(order("1.00", ""), l));
        assertEquals("6222029876543210987", answer(second).getString("cardNo"));
        assertFalse(platform.trades().isEmpty());
    }
}
