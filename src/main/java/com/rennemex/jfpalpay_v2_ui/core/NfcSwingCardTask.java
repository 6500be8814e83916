/*
 * Keeps at most one card, read from a tag intent, until a trade takes it. open turns on foreground
 * dispatch, so tags reach the activity again as new intents. read exchanges APDUs with the card
 * over IsoDep and stores the card number, expiry and track 2 text; hasCard and takeCard hand that
 * card over once. The APDU and BER-TLV helpers are static and share no state.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NFC读卡任务：在前台的Activity上接收贴卡的Intent，按非接触EMV流程从银行卡读出二磁道等效数据（卡号、有效期）
 */
class NfcSwingCardTask {

	/** 二磁道等效数据：卡号，分隔符D或=，有效期YYMM，其余数据 */
	private static final Pattern TRACK2 = Pattern.compile("(\\d{12,19})[D=](\\d{4})\\d*");

	/**
	 * Null when the phone has no NFC, which open reports as -1.
	 */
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
		// The intent targets the activity's own class with SINGLE_TOP, so a dispatched tag reaches
		// the running instance's onNewIntent instead of starting a new one.
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		nfcDevice.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, 0), null, null);
		return 1;
	}

	void close(Activity activity) {
		if (nfcDevice != null) {
			nfcDevice.disableForegroundDispatch(activity);
		}
	}

	/**
	 * 从贴卡的Intent读卡：选择PPSE，选择其列出的应用（标签4F），取处理选项，再按AFL（标签94）读记录，
	 * 直到读到二磁道等效数据（标签57）。不是IsoDep的卡、通讯出错、状态字不是9000或没有标签57时返回null
	 */
	Map<String, String> read(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
		if (isoDep == null) {
			return null;
		}
		try {
			isoDep.connect();
			// Selects the PPSE; the first application id (4F) in its answer, nested at any depth,
			// is the one selected next.
			byte[] ppse = command(isoDep, 0x00, 0xA4, 0x04, "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII));
			byte[] aid = find(ppse, 0x4F);
			if (aid == null) {
				return null;
			}
			byte[] fci = command(isoDep, 0x00, 0xA4, 0x04, aid);
			// Without a PDOL (9F38) in the answer, pdolData(null) sends an empty 83 template.
			byte[] gpo = command(isoDep, 0x80, 0xA8, 0x00, pdolData(find(fci, 0x9F38)));
			// The processing options answer may already hold tag 57; then no records are read.
			byte[] track2Data = find(gpo, 0x57);
			byte[] afl = find(gpo, 0x94);
			// Each AFL entry is four bytes: SFI byte, first record, last record, one more byte;
			// e.g. 08 01 01 00 reads record 1 with P2 (0x08 & 0xF8) | 0x04 = 0x0C, sending 00 B2
			// 01 0C 00.
			for (int i = 0; track2Data == null && afl != null && i + 3 < afl.length; i += 4) {
				for (int record = afl[i + 1]; track2Data == null && record <= afl[i + 2]; record++) {
					/**
					 * Any record answer other than 9000 throws, and the whole read returns null.
					 */
					track2Data = find(command(isoDep, 0x00, 0xB2, record, ((afl[i] & 0xF8) | 0x04), null), 0x57);
				}
			}
			// find() allows text around the match; e.g. "1234567890123456D2512101F" gives card
			// number 1234567890123456 and expiry 2512, and the trailing F is left out of the
			// match.
			Matcher track2 = TRACK2.matcher(track2Data == null ? "" : hex(track2Data));
			if (!track2.find()) {
				return null;
			}
			// A successful read replaces any card not yet taken; a failed read leaves it as it is.
			card = new HashMap<>();
			card.put("cardNo", track2.group(1));
			card.put("expiry", track2.group(2));
			card.put("track2", track2.group().replace('D', '='));
			return card;
		} catch (IOException e) {
			return null;
		} finally {
			// isoDep is non-null here, since the method returned earlier when it was null.
			try {
				isoDep.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static byte[] command(IsoDep isoDep, int cla, int ins, int p1, byte[] data) throws IOException {
		return command(isoDep, cla, ins, p1, 0x00, data);
	}

	/** 发送一条APDU（有数据时带Lc，Le为00），返回去掉状态字的应答；状态字不是9000时抛出IOException */
	private static byte[] command(IsoDep isoDep, int cla, int ins, int p1, int p2, byte[] data) throws IOException {
		// e.g. selecting an 8-byte AID builds 00 A4 04 00 08 <aid> 00; without data only the
		// header and Le are sent.
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(new byte[]{(byte) cla, (byte) ins, (byte) p1, (byte) p2}, 0, 4);
		if (data != null) {
			apdu.write(data.length);
			apdu.write(data, 0, data.length);
		}
		apdu.write(0);
		byte[] response = isoDep.transceive(apdu.toByteArray());
		// Negative when the answer is shorter than the two status bytes; that too is thrown as an
		// error.
		int length = response.length - 2;
		if (length < 0 || response[length] != (byte) 0x90 || response[length + 1] != 0x00) {
			throw new IOException("SW " + hex(Arrays.copyOfRange(response, Math.max(length, 0), response.length)));
		}
		return Arrays.copyOf(response, length);
	}

	/** 取处理选项的数据（标签83）：PDOL所列的每项填0，终端交易属性（9F66）填36000000（支持qVSDC、接触EMV、联机PIN和签名） */
	private static byte[] pdolData(byte[] pdol) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// PDOL entries hold a tag and a one-byte length only; each gets that many zero bytes.
		for (int i = 0; pdol != null && i < pdol.length; ) {
			int tagEnd = tagEnd(pdol, i);
			int tag = number(pdol, i, tagEnd);
			int length = pdol[tagEnd] & 0xFF;
			i = tagEnd + 1;
			byte[] value = new byte[length];
			// Only a 4-byte 9F66 gets its first byte set; every other entry stays zero.
			if (tag == 0x9F66 && length == 4) {
				value[0] = 0x36;
			}
			data.write(value, 0, length);
		}
		byte[] values = data.toByteArray();
		ByteArrayOutputStream template = new ByteArrayOutputStream();
		// e.g. a PDOL of 9F66 04 gives 83 04 36 00 00 00.
		template.write(0x83);
		template.write(values.length);
		template.write(values, 0, values.length);
		return template.toByteArray();
	}

	/** 在BER-TLV数据中（含嵌套的结构）找标签tag的值，没有时返回null */
	private static byte[] find(byte[] data, int tag) {
		for (int i = 0; i < data.length; ) {
			// Bit 0x20 of the first tag byte marks a constructed value, which is searched
			// depth-first, so the first match in document order wins.
			boolean constructed = (data[i] & 0x20) != 0;
			int tagEnd = tagEnd(data, i);
			int current = number(data, i, tagEnd);
			int length = data[tagEnd] & 0xFF;
			i = tagEnd + 1;
			// Long-form length: the low bits count the length bytes that follow, e.g. 81 9A gives
			// 0x9A.
			if (length > 0x80) {
				int bytes = length & 0x7F;
				length = number(data, i, i + bytes);
				i += bytes;
			}
			byte[] value = Arrays.copyOfRange(data, i, i + length);
			if (current == tag) {
				return value;
			}
			byte[] inner = constructed ? find(value, tag) : null;
			if (inner != null) {
				return inner;
			}
			i += length;
		}
		return null;
	}

	/** 从data[start]起的标签之后的位置：首字节低5位全为1时，其后的字节延续到最高位为0的那个 */
	private static int tagEnd(byte[] data, int start) {
		int end = start + 1;
		// e.g. 9F 38: 0x9F has all five low bits set and 0x38 has no high bit, so the tag ends
		// after two bytes.
		if ((data[start] & 0x1F) == 0x1F) {
			while ((data[end++] & 0x80) != 0) {
			}
		}
		return end;
	}

	/** data[from, to) 作为大端无符号整数 */
	private static int number(byte[] data, int from, int to) {
		int number = 0;
		for (int i = from; i < to; i++) {
			// e.g. bytes 9F 38 give 0x9F38.
			number = (number << 8) | (data[i] & 0xFF);
		}
		return number;
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			// Two uppercase hex digits per byte, the form the track 2 pattern matches.
			text.append(String.format("%02X", b));
		}
		return text.toString();
	}

	boolean hasCard() {
		return card != null;
	}

	Map<String, String> takeCard() {
		// Clearing on take means one read card pays only one trade.
		Map<String, String> taken = card;
		card = null;
		return taken;
	}
}
