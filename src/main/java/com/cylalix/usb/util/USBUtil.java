/*
 * Finds a CCID-class smart-card reader on USB, opens and closes a connection to it, and passes
 * card commands to USBApi. The constructor registers a receiver for detach and permission
 * broadcasts. It then starts a thread that scans the device list every 3 s while deviceConnected
 * is false, and a thread that queries the card every 1.5 s while usbConnected is true, both
 * reporting through the Handler. getUsbDevicePermission stores the device that every command
 * method checks, and each command returns -1 unless that device is set and permitted. All device
 * access is serialized on the static lock.
 */
package com.cylalix.usb.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.cylalix.usbsdk.USBApi;

/**
 * Shares static USB state across all instances; each construction starts two polling threads that
 * run until unRegisterReceiver.
 */
public class USBUtil implements IUSBMsg {
	private static final int BYTE_BUFF_MAX = 1024;
	public static UsbDeviceConnection mUsbDeviceConnection;
	public static UsbManager mUsbManager;
	public static UsbDevice mUsbDevice;
	public static String ACTION_USB_PERMISSION = "com.cylalix.USB.USB_PERMISSION";
	public static boolean deviceConnected;
	public static boolean usbConnected;
	private Handler handler;
	private Context context;
	private BroadcastReceiver receiver;
	public static Object lock = new Object();
	int initUSB = 0;
	public static int[] PID;
	public static int[] VID;
	/** Cleared by unRegisterReceiver, which ends this instance's polling threads. */
	private volatile boolean listening = true;



	public USBUtil(Context context, Handler handler, int[] VID, int[] PID) {
		Log.d("usblistener", "start listen usb : USBUtil");
		deviceConnected = false;
		this.VID = VID;
		this.PID = PID;
		this.context = context;
		this.handler = handler;
		receiver = new USBReceiver(handler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		context.registerReceiver(receiver, filter);
		mUsbManager = (UsbManager) this.context
				.getSystemService(Context.USB_SERVICE);
		new USBListenerThread().start();
		new CardStatusListenerThread().start();
	}

	/**
	 * Linear scan that returns true on the first match; an empty array gives false.
	 */
	private boolean arrayElement(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only interface 0 decides, so a reader whose CCID interface is not first is not recognised.
	 */
	private boolean isSmartCardReader(UsbDevice usbDevice){
		int interfaceCnt = usbDevice.getInterfaceCount();
		// A device with no interfaces throws here; the listener thread skips such devices.
		int interfaceType = usbDevice.getInterface(0).getInterfaceClass();
		if(interfaceType != UsbConstants.USB_CLASS_VENDOR_SPEC)
			Log.d("USBUtils","interface："+interfaceCnt +", usb设备类型:" +interfaceType );
		return interfaceType == UsbConstants.USB_CLASS_CSCID;
	}

	public boolean unRegisterReceiver(){
		boolean token = true;
		// Cleared before unregistering so both threads stop even when unregistering throws; each
		// exits only after its current sleep ends.
		listening = false;
		try {
			context.unregisterReceiver(receiver);
		}catch (Exception e){
			e.printStackTrace();
			token = false;
		}
		return token;
	}

	/**
	 * The parameter shadows the static mUsbDevice and is not stored; only getUsbDevicePermission
	 * sets the device that the command methods use.
	 */
	public boolean connect(UsbDevice mUsbDevice){
		boolean token = true;
		try {
			Log.d("USBUtils","连接的usb设备"+ mUsbDevice.getDeviceName() + "vid:" + mUsbDevice.getVendorId() + ",pid:" + mUsbDevice.getProductId());
			// A previous connection is closed first; a device that cannot be opened is no connection.
			disConnect();
			mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
			token = mUsbDeviceConnection != null;
		}catch (Exception e){
			e.printStackTrace();
			token = false;
		}
		return token;
	}

	public boolean disConnect(){
		boolean token = true;
		try {
			// Nulling the field makes a repeated call a no-op that returns true.
			if (mUsbDeviceConnection != null) {
				mUsbDeviceConnection.close();
				mUsbDeviceConnection = null;
			}
		}catch (Exception e){
			e.printStackTrace();
			token = false;
		}

		return token;
	}

	public void getUsbDevicePermission(UsbDevice mUsbDevice) {
		// Stored before asking, so the command methods see the device but still return -1 until
		// hasPermission turns true. The user's answer arrives as an ACTION_USB_PERMISSION
		// broadcast to the registered receiver.
		this.mUsbDevice = mUsbDevice;
		PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(ACTION_USB_PERMISSION), 0);
		mUsbManager.requestPermission(mUsbDevice, permissionIntent);
	}


	public int powerOnIcc(byte[] respTPDU, long lenArray) {
		if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)){
			synchronized (lock) {
				return USBApi.powerOnIcc(respTPDU,lenArray,mUsbDevice,mUsbDeviceConnection);
			}
		}
		return -1;
	}

	public int transCommand(byte[] IccCmd, int ilnSize, byte[] respApdu, long timeout,boolean isBigLen) {
		int transCommand = -1;
		if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)){
			synchronized (lock) {
				// Passes isBigLen and false as the last two arguments, where transCommandRedirect
				// passes false and true.
				transCommand = USBApi.transCommand(IccCmd, ilnSize, respApdu, timeout, mUsbDevice, mUsbDeviceConnection,isBigLen,false);
			}
		}
		return transCommand;
	}

	/**
	 * Static, so it works without an instance, but it relies on the static manager and device set
	 * through an instance.
	 */
	public static int transCommandRedirect(byte[] IccCmd, int ilnSize, byte[] respApdu, long timeout) {
		int transCommandRedirect = -1;
		if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)){
			synchronized (lock) {
				transCommandRedirect = USBApi.transCommand(IccCmd, ilnSize, respApdu,timeout, mUsbDevice, mUsbDeviceConnection,false,true);
			}
		}
		return transCommandRedirect;
	}

	public int powerOffIcc(byte[] respTPDU, long lenArray) {
		if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)){
			synchronized (lock) {
				return USBApi.powerOffIcc(respTPDU,lenArray,mUsbDevice,mUsbDeviceConnection);
			}
		}
		return -1;
	}

    public static int checkCard() {
        int result = -1;
        if (mUsbDevice != null && mUsbManager.hasPermission(mUsbDevice)) {
            synchronized (lock) {
                // Asks USBApi with a 2000 ms timeout; the card thread treats 1 and 2 as the two
                // statuses it reports.
                result = USBApi.queryCard(2000, mUsbDevice, mUsbDeviceConnection);
            }
        }
        return result;
    }




	class USBListenerThread extends Thread {
		public void run() {
			super.run();
			while(listening) {
				try {
					if (!deviceConnected) {
						// While deviceConnected is false, each pass posts message 1 for every CCID
						// device in the list, since the flag is checked only at the start of a
						// pass.
						for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
							// A device with no interfaces is no reader; it would end the pass and skip the sleep.
							if (usbDevice.getInterfaceCount() == 0) continue;
							if(usbDevice.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_VENDOR_SPEC)
								Log.d("USBUtils","枚举的设备:" +usbDevice);
							if(isSmartCardReader(usbDevice)) {
								// Setting this stops later scans until something clears it again.
								deviceConnected = true;
								handler.obtainMessage(1, usbDevice).sendToTarget();

							}
						}
					}
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	class CardStatusListenerThread extends Thread {
		public void run() {
			super.run();
			while (listening) {
				try {
				   if(usbConnected){
					   // Holding the lock across the query and power-on keeps other commands from
					   // running between them. Java monitors are reentrant, so checkCard and
					   // powerOnIcc can take the same lock again without blocking.
					   synchronized (lock) {
						  int cardStatus = checkCard();
						  if (cardStatus == 1) {
							  // A 50-byte response buffer whose contents are discarded; only
							  // message 6 is sent afterwards.
							  byte[] IccCmd = new byte[50];
							  powerOnIcc(IccCmd, 3000);
							  handler.obtainMessage(6).sendToTarget();
						  } else if (cardStatus == 2) {
							  handler.obtainMessage(7).sendToTarget();
						  }
					   }
				   }
				}catch (Exception e){
					e.printStackTrace();
					// A failing query stops card polling until usbConnected is set true again.
					usbConnected = false;
				}
				// Kept in its own try so the thread still waits 1.5 s after a failed query and
				// does not spin.
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
