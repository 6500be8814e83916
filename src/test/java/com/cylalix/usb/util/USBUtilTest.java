/*
 * Robolectric test that drives one USBUtil session end to end. It covers detection of an attached
 * reader, denied and granted permission, power-on against a faked USBApi ATR, and command
 * exchange. It then covers power-off, card removal, detach, direct connect and disconnect, and
 * receiver teardown. USBUtil reports progress as Handler messages, and awaitMessage waits for each
 * by its what code. Card presence is simulated by writing USBApi.atr while USBUtil's threads poll
 * it, and createUtil resets that static state first.
 */
package com.cylalix.usb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.usbsdk.USBApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class USBUtilTest {

    /**
     * Answer-to-reset bytes assigned to USBApi.atr to simulate an inserted card. powerOnIcc is
     * expected to return their length and copy them into the response.
     */
    private static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    /**
     * The hex form of this command is the key that createUtil puts in USBApi.answers, so
     * transCommand with it gets the scripted four-byte reply.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets awaitMessage iterate a snapshot while it clears the list on a
     * match.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }
    };
    private ShadowUsbManager usbManager;
    private USBUtil usb;

    @Before
    public void createUtil() {
        // No ATR means no card at the start. answers maps a command's hex string to its reply,
        // here 6F 00 90 00 for SELECT.
        USBApi.atr = null;
        USBApi.answers.put("00A40400023F00", new byte[]{0x6F, 0x00, (byte) 0x90, 0x00});
        usbManager = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        // The two single-element arrays hold the same 0x1234 and 0x5678 that device() uses as
        // vendor and product id.
        usb = new USBUtil(context, handler, new int[]{0x1234}, new int[]{0x5678});
    }

    /**
     * Builds a device with one configuration holding one interface of the given class and no
     * endpoints. Every device shares the same ids, so only interfaceClass tells the reader, with
     * USB smart-card class 0x0B, from the mass-storage 0x08 device.
     */
    private static UsbDevice device(String name, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        UsbInterface usbInterface = new UsbInterface(0, 0, "card", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[0]);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    private Message awaitMessage(int what) throws InterruptedException {
        // Polls for up to eight seconds, idling the main looper every 20 ms so posted messages are
        // dispatched.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : messages) {
                if (message.what == what) {
                    // Clearing on a match drops earlier unrelated messages, so each wait sees only
                    // what arrives after the previous one.
                    messages.clear();
                    return message;
                }
            }
        }
        throw new AssertionError("no message " + what + " in " + messages);
    }

    /**
     * USBUtil's polling threads share static state until unRegisterReceiver ends them, so one
     * session of the reader runs through every call in order.
     */
    @Test
    public void readerSession() throws Exception {
        UsbDevice reader = device("/dev/bus/usb/001/002", 0x0B);
        // The mass-storage device is added first, so message 1 carrying the reader shows the scan
        // skipped the other one.
        usbManager.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x08), false);
        usbManager.addOrUpdateUsbDevice(reader, false);
        assertEquals(reader, awaitMessage(1).obj);

        byte[] response = new byte[64];
        usb.getUsbDevicePermission(reader);
        // A denied permission broadcast gives message 3 and leaves usbConnected false, so
        // powerOnIcc fails with -1.
        context.sendBroadcast(new Intent(USBUtil.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        awaitMessage(3);
        assertFalse(USBUtil.usbConnected);
        assertEquals(-1, usb.powerOnIcc(response, 64));
        // Permission is granted in the shadow manager before the grant broadcast, so the
        // connection it triggers can open; message 2 reports it.
        usbManager.addOrUpdateUsbDevice(reader, true);
        context.sendBroadcast(new Intent(USBUtil.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        awaitMessage(2);
        assertTrue(USBUtil.usbConnected);

        // Setting the ATR simulates insertion, which the polling thread reports as message 6.
        USBApi.atr = ATR;
        awaitMessage(6);
        // Power-on returns 4, the ATR length, with the ATR copied to the start of response.
        assertEquals(ATR.length, usb.powerOnIcc(response, 64));
        assertArrayEquals(ATR, Arrays.copyOf(response, ATR.length));
        // The scripted reply 6F 00 90 00 is 4 bytes long, so byte 2 is 0x90.
        assertEquals(4, usb.transCommand(SELECT, SELECT.length, response, 1000, false));
        assertEquals((byte) 0x90, response[2]);
        // For a command absent from answers, the test expects a two-byte reply from the static
        // path, starting with 0x6D.
        assertEquals(2, USBUtil.transCommandRedirect(new byte[]{0x00, (byte) 0xB0, 0, 0, 0}, 5, response, 1000));
        assertEquals(0x6D, response[0]);
        assertEquals(0, usb.powerOffIcc(response, 64));
        // With the card powered off, the same SELECT now returns -4.
        assertEquals(-4, usb.transCommand(SELECT, SELECT.length, response, 1000, false));

        // Clearing the ATR simulates removal, reported as message 7. checkCard then gives 2 while
        // the reader is still attached.
        USBApi.atr = null;
        awaitMessage(7);
        assertEquals(2, USBUtil.checkCard());

        // Detaching the reader gives message 4 with the device, clears usbConnected and drops
        // checkCard to -1.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        assertEquals(reader, awaitMessage(4).obj);
        assertFalse(USBUtil.usbConnected);
        assertEquals(-1, USBUtil.checkCard());

        // connect and disConnect act on a device directly, setting and then clearing the static
        // mUsbDeviceConnection.
        assertTrue(usb.connect(reader));
        assertNotNull(USBUtil.mUsbDeviceConnection);
        assertTrue(usb.disConnect());
        assertNull(USBUtil.mUsbDeviceConnection);
        // The second unRegisterReceiver returns false, since nothing is left to unregister.
        assertTrue(usb.unRegisterReceiver());
        assertFalse(usb.unRegisterReceiver());
        // With the receiver gone the reader scan has ended: the reader is not found again.
        shadowOf(Looper.getMainLooper()).idle();
        messages.clear();
        // With pending messages drained and deviceConnected cleared, any message within the next
        // 3.5 seconds fails the check.
        USBUtil.deviceConnected = false;
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());
    }
}
