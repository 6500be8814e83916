package com.cylalix.usb.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * Receives the answer to USBUtil's permission request and the detaching of a USB device. It sets
 * USBUtil's static state, which is what starts and stops card polling and the reader scan, and
 * tells the handler.
 */
public class USBReceiver extends BroadcastReceiver {

	private final Handler handler;

	public USBReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (USBUtil.ACTION_USB_PERMISSION.equals(action)) {
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && USBUtil.mUsbDevice != null) {
				USBUtil.mUsbDeviceConnection = USBUtil.mUsbManager.openDevice(USBUtil.mUsbDevice);
				USBUtil.usbConnected = USBUtil.mUsbDeviceConnection != null;
				handler.obtainMessage(USBUtil.usbConnected ? 2 : 3, USBUtil.mUsbDevice).sendToTarget();
			} else {
				handler.obtainMessage(3, USBUtil.mUsbDevice).sendToTarget();
			}
		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			// Another device's detaching leaves the reader as it is.
			if (USBUtil.mUsbDevice == null || USBUtil.mUsbDevice.equals(device)) {
				USBUtil.usbConnected = false;
				if (USBUtil.mUsbDeviceConnection != null) {
					USBUtil.mUsbDeviceConnection.close();
					USBUtil.mUsbDeviceConnection = null;
				}
				USBUtil.mUsbDevice = null;
				// The scan looks for a reader again.
				USBUtil.deviceConnected = false;
				handler.obtainMessage(4, device).sendToTarget();
			}
		}
	}
}
