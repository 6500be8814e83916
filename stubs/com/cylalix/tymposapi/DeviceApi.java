// Stand-in for the card reader SDK's DeviceApi (a device): one simulated Bluetooth card reader,
// shared by every DeviceApi, whose state a test or a try sets. Each call answers from that state
// and from its arguments, through the delegate or by its return value.
package com.cylalix.tymposapi;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DeviceApi {

    /** The reader's Bluetooth address: connecting succeeds only there. */
    public static String address = "";
    public static boolean connected;
    /** The card presented to the reader; there is none while cardNumber is null. */
    public static String cardNumber;
    public static String expiryDate;
    public static String track2;
    public static String icData;
    public static String cardSeqNum;
    public static String cardType;
    /** The PIN typed on the reader's keypad; there is none while it is null. */
    public static String typedPin;
    public static String deviceType;
    public static String ksn;
    public static String sn;
    public static String field59;
    /** Set by a good card read, cleared by confirmTransaction. */
    public static boolean transactionPending;
    private static String macKey;
    private static String pinKey;
    private static String trackKey;

    private IDeviceDelegate delegate;

    public DeviceApi(Context context) {
    }

    public void setDelegate(IDeviceDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean initDevice(String deviceKind) {
        return "BlueToothDevice".equals(deviceKind);
    }

    public void connectDevice(String deviceAddress) {
        connected = !address.isEmpty() && address.equalsIgnoreCase(deviceAddress);
        delegate.onConnectedDevice(connected);
    }

    public void disconnectDevice() {
        boolean wasConnected = connected;
        connected = false;
        delegate.onDisconnectedDevice(wasConnected);
    }

    /** Reads the presented card for a sale of amount (in fen) at dateTime (yyMMddHHmmss). */
    public void onlyReadCard(String amount, String dateTime, byte readMode, byte pinMode, byte keyIndex) {
        HashMap<String, String> answer = new HashMap<>();
        String error = !connected ? "0001" : cardNumber == null ? "0002" : trackKey == null ? "0003" : "9000";
        answer.put("errorCode", error);
        if (error.equals("9000")) {
            answer.put("cardNumber", cardNumber);
            answer.put("expiryDate", expiryDate);
            answer.put("cardSeqNum", cardSeqNum);
            answer.put("cardType", cardType);
            // The terminal's amount (9F02) and date (9A) go into the IC data ahead of the card's own.
            String fen = amount.replace(".", "");
            answer.put("icData", "9F0206" + "000000000000".substring(fen.length()) + fen
                    + "9A03" + dateTime.substring(0, 6) + icData);
            answer.put("encTrack2Ex", encrypt(trackKey, pad(track2.replace('=', 'D'))));
            transactionPending = true;
        }
        delegate.onReadCardData(answer);
    }

    /** Flags, in the order given, which of the three keys were valid and are now loaded. */
    public void updateWorkingKey(String newMacKey, String newPinKey, String newTrackKey) {
        boolean[] loaded = {isKey(newMacKey), isKey(newPinKey), isKey(newTrackKey)};
        if (loaded[0]) {
            macKey = newMacKey;
        }
        if (loaded[1]) {
            pinKey = newPinKey;
        }
        if (loaded[2]) {
            trackKey = newTrackKey;
        }
        delegate.onUpdateWorkingKey(loaded);
    }

    /** The typed PIN as an ISO 9564 format 0 block for pan (the presented card's when null), under the PIN key. */
    public void getEncPinblock(String pan, byte keyIndex, String random) {
        HashMap<String, String> answer = new HashMap<>();
        String account = pan != null ? pan : cardNumber;
        String error = !connected ? "0001" : account == null ? "0002" : pinKey == null ? "0003" : typedPin == null ? "0004" : "9000";
        answer.put("errorCode", error);
        if (error.equals("9000")) {
            String pinField = ("0" + typedPin.length() + typedPin + "FFFFFFFFFFFFFF").substring(0, 16);
            String panField = "0000" + account.substring(account.length() - 13, account.length() - 1);
            byte[] block = hex(pinField);
            byte[] panBytes = hex(panField);
            for (int i = 0; i < block.length; i++) {
                block[i] ^= panBytes[i];
            }
            answer.put("pin", encrypt(pinKey, toHex(block)));
        }
        delegate.onGetPinBlock(answer);
    }

    public HashMap getDeviceKSNInfo() {
        if (!connected) {
            return null;
        }
        HashMap<String, String> info = new HashMap<>();
        info.put("deviceType", deviceType);
        info.put("ksn", ksn);
        return info;
    }

    /** The reader's KSN with a fresh random factor and, once a MAC key is loaded, the factor under it. */
    public HashMap getDeviceIdentifyInfo() {
        if (!connected) {
            return null;
        }
        byte[] factor = new byte[8];
        new SecureRandom().nextBytes(factor);
        HashMap<String, String> info = new HashMap<>();
        info.put("ksn", ksn);
        info.put("factor", toHex(factor));
        info.put("cipher", macKey == null ? null : encrypt(macKey, toHex(factor)));
        return info;
    }

    public String getIso8583Feild59() {
        return connected ? field59 : null;
    }

    public String getDeviceSN() {
        return connected ? sn : null;
    }

    public void confirmTransaction() {
        transactionPending = false;
    }

    private static boolean isKey(String key) {
        return key != null && key.matches("([0-9A-Fa-f]{16}){1,3}");
    }

    private static String pad(String data) {
        return data + "FFFFFFFFFFFFFFF".substring(0, (16 - data.length() % 16) % 16);
    }

    /** Triple DES (ECB) of hex data under a single, double or triple length hex key. */
    private static String encrypt(String keyHex, String dataHex) {
        String key = keyHex.length() == 16 ? keyHex + keyHex + keyHex
                : keyHex.length() == 32 ? keyHex + keyHex.substring(0, 16) : keyHex;
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key), "DESede"));
            return toHex(cipher.doFinal(hex(dataHex)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
