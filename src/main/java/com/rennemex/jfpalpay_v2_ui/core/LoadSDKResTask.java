/*
 * Runs on the calling thread: execute fills the device list once and reports success with the list
 * text, e.g. "[NFC, BLUETOOTH]", and the getters then return what it found.
 */
package com.rennemex.jfpalpay_v2_ui.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源加载任务：查出手机提供的交易设备（NFC、蓝牙）与NFC设备，完成后通知监听
 */
class LoadSDKResTask implements SdkResourceLoader {

	private final Context context;
	private final List<String> devices = new ArrayList<>();
	private NfcAdapter nfcDevice;

	LoadSDKResTask(Context context) {
		this.context = context;
	}

	/**
	 * Each call appends again, so a second call lists every device twice.
	 */
	void execute(LoadCompleteListener listener) {
		nfcDevice = NfcAdapter.getDefaultAdapter(context);
		if (nfcDevice != null) {
			devices.add("NFC");
		}
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			devices.add("BLUETOOTH");
		}
		// Always reports success, even when the list is empty, e.g. "[]".
		listener.onHasComplete(true, devices.toString());
	}

	@Override
	public List<String> getDevices() {
		return devices;
	}

	@Override
	public NfcAdapter getNfcDevice() {
		return nfcDevice;
	}
}
