/*
 * Sends every platform call the same way: the argument is serialized with Gson, posted from a new
 * thread to the pay URL plus the operation name, and the answer goes to a callback for that
 * operation on the main thread. A card trade meets its card from either side: trade keeps the
 * order while no card has been read, and onNewIntent sends it once a tag read succeeds. Fields are
 * package-visible and each callback gets this instance; payType and callStateListener are
 * overwritten by each newer call. init must run before NFC and QR calls, and destroy drops the
 * context, the listener and the waiting order.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.UrlConfig;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支付服务的实现。每个请求以JSON发往 UrlConfig.payURL + 方法名，在调用方之外的线程上执行，
 * 平台的应答在主线程上交给与方法对应的回调。
 */
public class PayBase {

	Context _context;
	SDKPayInfo orderInfo;
	List<String> modeLists;
	SdkResourceLoader loadSDKResTask;
	NfcSwingCardTask nfcSwingCardTask;
	PayCallStateListener callStateListener;
	/**
	 * Set by trade, noCardPay and unionQRPay, and stamped on every later answer, including those
	 * of calls that do not set it.
	 */
	String payType;

	/** 等待贴卡的交易 */
	private PayInfo awaitingCard;
	/** 连不上平台时重试的次数 */
	private int repeat;
	/**
	 * Milliseconds: 15 s to connect and 30 s to read by default.
	 */
	private int connectTimeout = 15000;
	private int readTimeout = 30000;
	private final Gson gson = new Gson();

	/**
	 * Loading runs synchronously; the task is stored before execute, so it is already set when the
	 * listener, which gets this instance, is called.
	 */
	public void init(Context context, RennemexEnvironment rennemexEnvironment) {
		_context = context;
		LoadSDKResTask task = new LoadSDKResTask(context);
		loadSDKResTask = task;
		task.execute(new LoadResultListener(this));
	}

	public void destroy() {
		nfcSwingCardTask = null;
		callStateListener = null;
		awaitingCard = null;
		_context = null;
	}

	/**
	 * rep counts retries after a refused connection, e.g. rep 2 allows up to three attempts; conn
	 * and read are in milliseconds.
	 */
	public void setConnectTimeout(int rep, int conn, int read) {
		repeat = rep;
		connectTimeout = conn;
		readTimeout = read;
	}

	/**
	 * @param context 显示交易的Activity
	 * @return 1 贴卡的Intent将交给该Activity，0 NFC未打开，-1 没有NFC
	 */
	public int openNfc(Context context) {
		// Also -1 when no card-reading task exists, e.g. after destroy.
		return nfcSwingCardTask == null ? -1 : nfcSwingCardTask.open((Activity) context);
	}

	public void disableNFC(Context context) {
		if (nfcSwingCardTask != null) {
			nfcSwingCardTask.close((Activity) context);
		}
	}

	/** 贴卡的Intent：读卡，有等待贴卡的交易时随即发送 */
	public void onNewIntent(Context context, boolean serviceStart, Intent openIntent) {
		if (nfcSwingCardTask == null) {
			return;
		}
		reportState(PayCallStateListener.ID_NFC_READ_CARD, "正在读卡");
		// After a failed read the waiting order stays, so the next tag tries again.
		if (nfcSwingCardTask.read(openIntent) == null) {
			if (callStateListener != null) {
				callStateListener.onErrorStateCall(ResultCodes.CARD_READ_ERROR);
			}
			return;
		}
		reportState(PayCallStateListener.ID_NFC_READ_CARD_COMPLETE, "读卡完成");
		if (awaitingCard != null) {
			PayInfo payInfo = awaitingCard;
			// Cleared before sending, so another tag cannot send the same order twice.
			awaitingCard = null;
			sendTrade(payInfo, new NfcReadCallback(this, callStateListener));
		}
	}

	/** 以读到的卡发送交易；还没有卡时报告等待贴卡，卡到时再发送 */
	public void trade(PayInfo payInfo, PayCallStateListener callBack) {
		// The listener is replaced even when the order must wait; onNewIntent later reports to it.
		callStateListener = callBack;
		payType = payInfo.getPayType();
		// A card read before the order arrived is used at once.
		if (nfcSwingCardTask == null || !nfcSwingCardTask.hasCard()) {
			awaitingCard = payInfo;
			callBack.onStateCall(PayCallStateListener.ID_AWAIT_SWIPE_CARD, "请将银行卡贴近手机");
		} else {
			sendTrade(payInfo, new TradeCallback(this, callBack));
		}
	}

	private void sendTrade(PayInfo payInfo, ResponseCallback callback) {
		// The order's fields become a JSON object, with the taken card (cardNo, expiry, track2)
		// added under "card".
		JsonObject body = gson.toJsonTree(payInfo).getAsJsonObject();
		// takeCard clears the card, so it is spent on this one trade.
		body.add("card", gson.toJsonTree(nfcSwingCardTask.takeCard()));
		request("trade", body, callback);
	}

	public void orderAuth(Context context, PayInfo payInfo, PayCallStateListener callBack) {
		// Kept so the order auth callback, which gets this instance, can reach it.
		orderInfo = payInfo;
		callBack.onStateCall(PayCallStateListener.ID_ORDER_AUTH, "订单认证");
		request("orderAuth", payInfo, new OrderAuthSuccessCallback(this, callBack));
	}

	public void connect(Context context, PayInfo info, PayCallStateListener callback) {
		request("connect", info, new AuthCompleteCallback(this, callback));
	}

	public void noCardPay(Context context, PayInfo payInfo, PayCallStateListener callBack) {
		payType = payInfo.getPayType();
		callBack.onStateCall(PayCallStateListener.ID_NOCARD_PAY, "无卡支付");
		request("noCardPay", payInfo, new NoCardPayCallback(this, callBack));
	}

	public void unionQRPay(Context context, PayInfo payInfo, PayCallStateListener callback) {
		payType = payInfo.getPayType();
		request("unionQRPay", payInfo, new UnionPayCallback(this, callback));
	}

	/** 报告要展示的二维码，支付结果随后由结果广播送达 */
	public void showQRcode(String qrcode, String fee, PayCallStateListener callback) {
		callStateListener = callback;
		// Listens for the same result action the NFC pay screen broadcasts; a new receiver is
		// registered on every call.
		_context.registerReceiver(new PayResultReceiver(this), new IntentFilter("com.rennemex.jfpalpay.pay.result"));
		callback.onStateCall(PayCallStateListener.ID_NOCARD_SHOW, qrcode);
	}

	public void qrPayResult(PayInfo info, ResponseCallback callback) {
		request("qrPayResult", info, callback);
	}

	public void queryAccountMoney(Context context, PayInfo info, PayCallStateListener callback) {
		request("queryAccountMoney", info, new AccountQueryCallback(this, callback));
	}

	public void withdrawalsTask(Context context, PayInfo payInfo, PayCallStateListener callBack) {
		request("withdrawalsTask", payInfo, new WithdrawalCallback(this, callBack));
	}

	public void withdrawalsT1Task(Context context, PayInfo payInfo, PayCallStateListener callBack) {
		request("withdrawalsT1Task", payInfo, new WithdrawalT1Callback(this, callBack));
	}

	public void queryWithdrawalsAccountTask(Context context, PayInfo payInfo, PayCallStateListener callBack) {
		request("queryWithdrawalsAccountTask", payInfo, new QueryCallback(this, callBack));
	}

	public void getTransFlowString(Context context, HashMap<String, Object> map, PayCallStateListener callback) {
		request("getTransFlowString", map, new QueryCallback(this, callback));
	}

	public void getTransFlowDetailString(Context context, HashMap<String, Object> map, PayCallStateListener callback) {
		request("getTransFlowDetailString", map, new QueryCallback(this, callback));
	}

	/** 以map为参数请求methodName，先把stateMap的每一项报告给onStateCall */
	public void executeTask(Context context, String methodName, HashMap<String, Object> map,
							HashMap<String, Object> stateMap, PayCallStateListener callBack) {
		// stateMap may be null; entries are reported in the map's iteration order before the
		// request goes out.
		if (stateMap != null) {
			for (Map.Entry<String, Object> state : stateMap.entrySet()) {
				callBack.onStateCall(state.getKey(), String.valueOf(state.getValue()));
			}
		}
		request(methodName, map, new SwipeCardCallback(this, callBack));
	}

	private void reportState(String id, String msg) {
		if (callStateListener != null) {
			callStateListener.onStateCall(id, msg);
		}
	}

	private void request(final String method, Object body, final ResponseCallback callback) {
		// Serialized on the caller's thread, before the worker starts, so later changes to body do
		// not reach the request.
		final String json = gson.toJson(body);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ResponseBuilder result = send(method, json);
				// payType is read when the answer arrives, not when the request was sent.
				result.setPayType(payType);
				// Callbacks run on the main thread, so they can update views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onResponse(result);
					}
				});
			}
		}).start();
	}

	/** 平台的应答；连不上平台（没有发出请求）时重试repeat次 */
	private ResponseBuilder send(String method, String json) {
		// Only a refused connection (ConnectException) loops; every other outcome returns in the
		// same pass.
		for (int attempt = 0; ; attempt++) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(UrlConfig.payURL + method).openConnection();
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(json.getBytes(StandardCharsets.UTF_8));
				}
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int read; (read = in.read(buffer)) != -1; ) {
						answer.write(buffer, 0, read);
					}
				}
				// Any answer body counts as success; an HTTP error status makes getInputStream
				// throw, and that ends as a network error.
				return new ResponseBuilder(ResultCodes.SUCCESS.getCode(), new String(answer.toByteArray(), StandardCharsets.UTF_8));
			} catch (ConnectException e) {
				// Once repeat retries are spent, this falls through to the network error.
				if (attempt < repeat) {
					continue;
				}
			} catch (IOException e) {
				// The platform did not answer.
			}
			// Reached after a read failure, an HTTP error status or the last refused connection.
			return new ResponseBuilder(ResultCodes.NETWORK_ERROR.getCode(), ResultCodes.NETWORK_ERROR.getMsg());
		}
	}
}
