// Stand-in for the USB smart-card reader's driver (a device): one simulated card, whose state a
// test or a try sets. Each call answers from that card and from its arguments: -2 without an open
// connection, -3 with no card in, -4 for a command to a card that is not powered on.
package com.cylalix.usbsdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class USBApi {

    /** The card's answer to reset; no card is in while it is null. */
    public static volatile byte[] atr;
    /** The card's responses, by the command (APDU) they answer, written in hex. */
    public static final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private static boolean powered;

    /** Powers the card on and copies its ATR into respTPDU; returns the ATR's length. */
    public static int powerOnIcc(byte[] respTPDU, long lenArray, UsbDevice device, UsbDeviceConnection connection) {
        byte[] card = atr;
        int status = status(connection);
        if (status == 0 && card != null) {
            powered = true;
            return copy(card, respTPDU);
        }
        return status;
    }

    /** Sends the first ilnSize bytes of IccCmd to the card and copies its response into respApdu;
     *  returns the response's length. A command the card does not know gets 6D00. */
    public static int transCommand(byte[] IccCmd, int ilnSize, byte[] respApdu, long timeout, UsbDevice device,
                                   UsbDeviceConnection connection, boolean isBigLen, boolean redirect) {
        int status = status(connection);
        if (status != 0) {
            return status;
        }
        if (!powered) {
            return -4;
        }
        StringBuilder command = new StringBuilder();
        for (byte b : Arrays.copyOf(IccCmd, ilnSize)) {
            command.append(String.format("%02X", b));
        }
        byte[] answer = answers.get(command.toString());
        return copy(answer != null ? answer : new byte[]{0x6D, 0x00}, respApdu);
    }

    public static int powerOffIcc(byte[] respTPDU, long lenArray, UsbDevice device, UsbDeviceConnection connection) {
        int status = status(connection);
        powered = false;
        return status;
    }

    /** 1 while a card is in, 2 while none is. */
    public static int queryCard(int timeout, UsbDevice device, UsbDeviceConnection connection) {
        int status = status(connection);
        return status == -2 ? status : status == 0 ? 1 : 2;
    }

    private static int status(UsbDeviceConnection connection) {
        if (connection == null) {
            return -2;
        }
        if (atr == null) {
            powered = false;
            return -3;
        }
        return 0;
    }

    private static int copy(byte[] from, byte[] to) {
        int length = Math.min(from.length, to.length);
        System.arraycopy(from, 0, to, 0, length);
        return length;
    }
}
