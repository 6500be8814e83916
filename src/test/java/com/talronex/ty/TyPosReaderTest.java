/*
 * Tests the card reader part of the TyPos module against DeviceApi, whose static fields hold one
 * simulated Bluetooth reader. Before each test the reader's address and card are set, the module
 * connects at that address, and working keys are loaded. Each of those steps is confirmed by a
 * deviceInfo event. Tests then call a module method and await the event it sends, with errorLog
 * events carrying failure details. Because the reader state is static, fields a test changes but
 * setup does not set, such as deviceType or sn, stay as that test leaves them.
 */
package com.talronex.ty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.cylalix.tymposapi.DeviceApi;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talronex.ReactHostTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TyPosReaderTest extends ReactHostTest {

    /**
     * DeviceApi.address is set to this value, so connecting succeeds only here.
     */
    private static final String READER = "00:11:22:33:44:55";
    private TyPos tyPos;

    @Before
    public void connectReader() throws Exception {
        tyPos = (TyPos) new TYMposPackage().createNativeModules(context).get(0);
        DeviceApi.address = READER;
        DeviceApi.cardNumber = "6222021234567890123";
        DeviceApi.expiryDate = "202512";
        DeviceApi.track2 = "6222021234567890123=25122011234";
        DeviceApi.icData = "9F2608ABCDEF0123456789";
        DeviceApi.cardSeqNum = "001";
        DeviceApi.cardType = "01";
        DeviceApi.typedPin = "123456";
        DeviceApi.ksn = "FFFF0123456789E00001";
        tyPos.connectDevice(READER);
        awaitEvent("deviceInfo", "连接成功");
        // The keys are 32, 16 and 32 hex digits, all valid for DeviceApi, so all three load. A
        // card read needs the track key loaded, and a PIN block needs the PIN key.
        tyPos.writeSessionKey("0123456789ABCDEFFEDCBA9876543210", "1111111111111111", "00112233445566778899AABBCCDDEEFF");
        awaitEvent("deviceInfo", "工作密钥");
    }

    /**
     * Simulates discovery by broadcasting ACTION_FOUND for a device with the given name, which may
     * be null.
     */
    private void found(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void searchSendsEachNewNamedDeviceWithTheWholeListOfMpReaders() throws Exception {
        // Setup left the reader connected; disconnecting first keeps 断开连接 apart from the scan's
        // events.
        tyPos.stopDevice();
        awaitEvent("deviceInfo", "断开连接");
        tyPos.searchPosData();
        // The first MP46 sends [MP46]. Phone is new and named, so it sends the list again, still
        // one reader, because only MP names are listed. The repeated MP46 and the nameless device
        // send nothing, and MP99 sends both readers. That makes three events in all and none
        // after.
        found(READER, "MP46");
        found("00:11:22:33:44:66", "Phone");
        found(READER, "MP46");
        found("00:11:22:33:44:77", null);
        found("00:11:22:33:44:88", "MP99");
        awaitEvent("deviceInfo", "设备信息");
        assertEquals(1, JsonParser.parseString(awaitEvent("deviceInfo", "设备信息").getString("device")).getAsJsonArray().size());
        JsonArray devices = JsonParser.parseString(awaitEvent("deviceInfo", "设备信息").getString("device")).getAsJsonArray();
        assertEquals(2, devices.size());
        assertEquals("00:11:22:33:44:88", devices.get(1).getAsJsonObject().get("adress").getAsString());
        assertEquals(0, settleAndCountEvents());
    }

    @Test
    public void connectingToNoAddressStartsANewScan() throws Exception {
        tyPos.stopDevice();
        awaitEvent("deviceInfo", "断开连接");
        tyPos.searchPosData();
        found(READER, "MP46");
        awaitEvent("deviceInfo", "设备信息");
        // An empty address does not connect; the module starts discovery again, and the reader
        // found afresh is listed alone.
        tyPos.connectDevice("");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found(READER, "MP46");
        assertEquals("[{\"adress\":\"00:11:22:33:44:55\",\"name\":\"MP46\"}]", awaitEvent("deviceInfo", "设备信息").getString("device"));
    }

    @Test
    public void connectsOnlyAtTheReadersAddressAndDisconnects() throws Exception {
        // DeviceApi connects only when the address matches its own, ignoring case, so this address
        // fails.
        tyPos.connectDevice("00:11:22:33:44:00");
        awaitEvent("deviceInfo", "连接失败");
        tyPos.connectDevice(READER);
        awaitEvent("deviceInfo", "连接成功");
        tyPos.stopDevice();
        awaitEvent("deviceInfo", "断开连接");
        // Disconnecting clears DeviceApi's shared connected flag.
        assertFalse(DeviceApi.connected);
    }

    @Test
    public void swipeSendsThePresentedCard() throws Exception {
        tyPos.startSwiper("100", "00", "0x00", "0x64", "0x07");
        JsonObject card = JsonParser.parseString(awaitEvent("deviceInfo", "卡片信息").getString("cardInfo")).getAsJsonObject();
        assertEquals("6222021234567890123", card.get("pan").getAsString());
        // The reader gives 202512, and the module sends 2512, the year and month without the
        // century.
        assertEquals("2512", card.get("dateExpiration").getAsString());
        assertEquals("2", card.get("posEntryModeCode").getAsString());
        assertEquals("001", card.get("cardSequenceNumber").getAsString());
        // DeviceApi puts the amount ahead of the card's IC data as tag 9F02, length 06, in twelve
        // digits: "100" becomes 000000000100.
        assertTrue(card.get("ICSystemRelated").getAsString().startsWith("9F0206000000000100"));
        // Track 2 is 31 characters once = becomes D. One F pads it to 32 hex digits, which is 16
        // bytes, and 3DES keeps that length, so 32 hex digits come back.
        assertEquals(32, card.get("track2").getAsString().length());
    }

    @Test
    public void swipeWithNoCardFails() throws Exception {
        // With no card presented, DeviceApi answers errorCode 0002, and the module sends 卡读取失败 and
        // an errorLog.
        DeviceApi.cardNumber = null;
        tyPos.startSwiper("100", "00", "0x00", "0x64", "0x07");
        awaitEvent("deviceInfo", "卡读取失败");
        assertTrue(awaitEvent("errorLog", null).getString("logContent").startsWith("卡读取失败"));
        // Calls the module's delegate directly: any errorCode other than success is logged with
        // the callback name and the code, even when a card number is present.
        tyPos.deviceDelegate.onReadCardData(new HashMap<>(Map.of("errorCode", "0005", "cardNumber", "6222021234567890123")));
        assertEquals("卡读取失败：onReadCardData-->errorCode=0005", awaitEvent("errorLog", null).getString("logContent"));
    }

    @Test
    public void ksnSendsTheTerminalType() throws Exception {
        DeviceApi.deviceType = "MP46";
        // The terminal type comes from DeviceApi's KSN info and is sent as sort.
        tyPos.getKsn();
        assertEquals("MP46", awaitEvent("deviceInfo", "终端类型").getString("sort"));
    }

    @Test
    public void deviceInfoSendsTheKsnAndAFactorUnderTheMacKey() throws Exception {
        tyPos.getDeviceInfo();
        JsonObject info = JsonParser.parseString(awaitEvent("deviceInfo", "标识信息").getString("dataInfo")).getAsJsonObject();
        assertEquals(DeviceApi.ksn, info.get("ksn").getAsString());
        // The MAC key was loaded in setup, so cipher is the random factor under 3DES and differs
        // from the factor.
        assertNotEquals(info.get("factor").getAsString(), info.get("cipher").getAsString());
    }

    @Test
    public void field59AndSerialNumberComeFromTheReader() throws Exception {
        // DeviceApi returns both values only while connected, which setup ensured.
        DeviceApi.field59 = "A2100000000000000001";
        DeviceApi.sn = "SN0001";
        tyPos.getField59();
        assertEquals("A2100000000000000001", awaitEvent("deviceInfo", "59域数据").getString("dataInfo"));
        tyPos.getDeviceSN();
        assertEquals("SN0001", awaitEvent("deviceInfo", "sn").getString("sn"));
    }

    @Test
    public void confirmingEndsTheTransaction() throws Exception {
        tyPos.startSwiper("100", "00", "0x00", "0x64", "0x07");
        awaitEvent("deviceInfo", "卡片信息");
        // A good read sets transactionPending; confirmTransaction is expected to clear it.
        assertTrue(DeviceApi.transactionPending);
        tyPos.confirmTransaction();
        // Polls, so the clear may happen after confirmTransaction returns.
        waitFor(() -> !DeviceApi.transactionPending);
        assertFalse(DeviceApi.transactionPending);
    }

    @Test
    public void aKeyThatIsNotHexFailsTheSignIn() throws Exception {
        // One key is not hex, so DeviceApi leaves it unloaded. Sign-in is reported as failed, and
        // the log ends with the three load flags.
        tyPos.writeSessionKey("0123456789ABCDEF", "not a key", "0123456789ABCDEF");
        assertEquals("签到失败", awaitEvent("deviceInfo", "工作密钥").getString("isSuccess"));
        assertTrue(awaitEvent("errorLog", null).getString("logContent").endsWith("false--true--true"));
    }

    @Test
    public void pinIsSentAsAnEncryptedBlockAndFailsWithNoPinTyped() throws Exception {
        tyPos.getPin();
        // The format 0 block is 8 bytes after 3DES, which is 16 hex digits.
        String pinBlock = awaitEvent("deviceInfo", "加密Pin").getString("PinInfo");
        assertEquals(16, pinBlock.length());
        DeviceApi.typedPin = "654321";
        tyPos.getPin();
        // A different typed PIN gives a different block under the same key and card.
        assertNotEquals(pinBlock, awaitEvent("deviceInfo", "加密Pin").getString("PinInfo"));
        DeviceApi.typedPin = null;
        // With no typed PIN, DeviceApi answers errorCode 0004, and the module sends 密码加密失败.
        tyPos.getPin();
        assertNotNull(awaitEvent("deviceInfo", "密码加密失败"));
    }
}
