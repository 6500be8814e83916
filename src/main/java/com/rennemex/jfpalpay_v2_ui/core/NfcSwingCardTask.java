package com.rennemex.jfpalpay_v2_ui.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NFC读卡任务：在前台的Activity上接收贴卡的Intent，从卡片的NDEF记录中读出二磁道等效数据（卡号、有效期）
 */
class NfcSwingCardTask {

	/** 二磁道等效数据：卡号，分隔符D或=，有效期YYMM，其余数据 */
	private static final Pattern TRACK2 = Pattern.compile("(\\d{12,19})[D=](\\d{4})\\d*");

	private final NfcAdapter nfcDevice;
	/** 读到的卡，交易取走后清空 */
	private Map<String, String> card;

	NfcSwingCardTask(Context context, NfcAdapter nfcDevice) {
		this.nfcDevice = nfcDevice;
	}

	/**
	 * @return 1 贴卡的Intent将交给activity，0 NFC未打开，-1 手机没有NFC
	 */
	int open(Activity activity) {
		if (nfcDevice == null) {
			return -1;
		}
		if (!nfcDevice.isEnabled()) {
			return 0;
		}
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		nfcDevice.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, 0), null, null);
		return 1;
	}

	void close(Activity activity) {
		if (nfcDevice != null) {
			nfcDevice.disableForegroundDispatch(activity);
		}
	}

	/** 从贴卡的Intent读卡；Intent中没有卡的数据时返回null */
	Map<String, String> read(Intent intent) {
		Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (messages == null) {
			return null;
		}
		for (Parcelable message : messages) {
			for (NdefRecord record : ((NdefMessage) message).getRecords()) {
				Matcher track2 = TRACK2.matcher(new String(record.getPayload(), StandardCharsets.US_ASCII));
				if (track2.find()) {
					card = new HashMap<>();
					card.put("cardNo", track2.group(1));
					card.put("expiry", track2.group(2));
					card.put("track2", track2.group().replace('D', '='));
					return card;
				}
			}
		}
		return null;
	}

	boolean hasCard() {
		return card != null;
	}

	Map<String, String> takeCard() {
		Map<String, String> taken = card;
		card = null;
		return taken;
	}
}
