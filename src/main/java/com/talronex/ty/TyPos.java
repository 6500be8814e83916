/*
 * Exposes a Bluetooth card terminal and a location service to JavaScript as a React Native native
 * module. Discovery runs through broadcastReceiver, which collects found devices into the static
 * lists items and devices and reports each new find. The device methods build a fresh DeviceApi
 * wired to deviceDelegate and run its blocking call on a new thread. Results come back through the
 * delegate callbacks or the thread itself and reach JavaScript as "deviceInfo" events whose "name"
 * key tells the kind of result, with some failures also sent as "errorLog". Location runs
 * separately: getLocate, or the settings round trip ending in onActivityResult with request code
 * 100, registers MyLocationListener, which retries failed fixes. The flags isInited and
 * deviceConnected carry state between calls.
 */
package com.talronex.ty;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.cylalix.bluetooth.manage.util.BluetoothStruct;
import com.cylalix.tymposapi.DeviceApi;
import com.cylalix.tymposapi.IDeviceDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TyPos extends ReactContextBaseJavaModule {

    /**
     * Every named device found in the current scan, kept unique by MAC. It is static, so it is
     * shared by every instance of the module, and it is cleared whenever a new discovery starts.
     */
    public static ArrayList<BluetoothStruct> items = new ArrayList<>();
    /**
     * The subset of found devices whose names start with "MP". The whole list is serialized to
     * JSON in each discovery event, so JavaScript always receives the cumulative list.
     */
    public static ArrayList<DeviceEntity> devices = new ArrayList<>();
    private ReactApplicationContext mReactContext = null;
    /**
     * Set once initDevice("BlueToothDevice") returns true. Nothing in this class resets it, so
     * later scans skip initialization.
     */
    private boolean isInited = false;
    /**
     * Written by the connect and disconnect callbacks. While it is true, the discovery paths do
     * not start a scan.
     */
    private boolean deviceConnected = false;
    /** The scan receiver once registered; it is registered only once. */
    private BroadcastReceiver receiver = null;
    /**
     * Taken once when the module is built. getDefaultAdapter returns null on hardware without
     * Bluetooth.
     */
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    private IntentFilter intentFilter;
    /**
     * Each device method replaces this with a new instance and reattaches deviceDelegate before
     * using it, so callbacks always reach the same delegate.
     */
    private DeviceApi deviceApi;
    private String mDeviceAddress;
    public String flag = "flag";
    private BluetoothDevice currentDevice;

    /**
     * mActivityEventListener is a field initializer, so it is already set when the constructor
     * body registers it. The location service and listener are created here, so locationService is
     * non-null for the module's lifetime.
     */
    public TyPos(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        // This registration is what lets a settings screen opened by jumpLoactionAuth report back
        // to onActivityResult.
        mReactContext.addActivityEventListener(mActivityEventListener);
        locationService = new LocationService(mReactContext);
        mListener = new MyLocationListener();
    }

    /**
     * From KitKat on, this reads LOCATION_MODE: any mode except OFF counts as enabled, and a
     * missing setting counts as disabled. On older releases it reads the comma-separated list of
     * allowed providers instead. For example, "gps,network" gives true, while an empty or null
     * list gives false.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(mReactContext.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(mReactContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }



    /**
     * JavaScript reaches this module under this name, for example as NativeModules.TyPos.
     */
    @Override
    public String getName() {
        return "TyPos";
    }
    /**
     * Only request code 100 is handled, which is the code jumpLoactionAuth uses for both settings
     * screens. Both conditions are checked again on return because the user may have changed
     * nothing. Unlike getLocate, a successful check here also asks for a fix at once.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
            if (requestCode == 100) {
                Log.e("www","zoule1121");
                //判断定位是否开启且已授权
                if (isLocationEnabled() && checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (locationService != null) {
                        locationService.registerListener(mListener);
                        locationService.start();
                        locationService.requestLocation();
                    }
                } else {
                    WritableMap param2 = Arguments.createMap();
                    param2.putString("name", "定位权限未开启");
                    sendEvent(mReactContext, "deviceInfo", param2);
                }
            }
        }
    };



    /**
     * Checks the runtime grant for this app's own pid and uid through the application context, so
     * no Activity is needed.
     */
    private boolean checkPermissionGranted(String permission) {
        return mReactContext.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())== PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When location services are already on, this opens this app's details page, where the
     * permission can be granted. Otherwise it opens the system location settings. Both screens use
     * code 100, so the return goes through mActivityEventListener.
     */
    @ReactMethod
    public void jumpLoactionAuth() {
        if (isLocationEnabled()) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + mReactContext.getPackageName()));
            mReactContext.startActivityForResult(intent,100,null);
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mReactContext.startActivityForResult(intent,100,null);
        }
    }


    private LocationService locationService;
    private MyLocationListener mListener;




    /**
     * Starts location updates only when location services are on and fine location is granted.
     * Otherwise it sends the same failure event as onActivityResult. No fix is explicitly
     * requested here; requestLocation does that.
     */
    @ReactMethod
    public void getLocate() {
        if (isLocationEnabled() && checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (locationService != null) {
                locationService.registerListener(mListener);
                locationService.start();
            }
        } else {
            WritableMap param2 = Arguments.createMap();
            param2.putString("name", "定位权限未开启");
            sendEvent(mReactContext, "deviceInfo", param2);
        }
    }

    /**
     * There is no null check here; locationService is assigned in the constructor.
     */
    @ReactMethod
    public  void requestLocation() {
            locationService.requestLocation();
    }

    /**
     * Counts consecutive failed fixes. It is reset on a successful fix and after the failure event
     * is sent.
     */
    private int locCount = 0;

    /**
     * Detaches the listener before stopping the service, so no callback arrives after this call.
     */
    @ReactMethod
    public void destroyLocate() {
        if (locationService != null) {
            locationService.unregisterListener(mListener);
            locationService.stop();
        }
    }

    /**
     * Turns each fix into a "deviceInfo" event. Only the GPS and network location types count as
     * success; every other type goes to the retry path.
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            //获取定位类型、定位错误返回码
            int errorCode = location.getLocType();
            Log.d("www","onReceiveLocation: 1111");
            //只接受 61（GPS定位成功）和 161（网络定位成功）
            if (errorCode == BDLocation.TypeGpsLocation ||errorCode == BDLocation.TypeNetWorkLocation)
            {
                // Resetting here gives a later run of failures the full set of retries.
                locCount = 0;
                //获取纬度信息
                double latitude = location.getLatitude();
                //获取经度信息
                double longitude = location.getLongitude();

                String province = location.getProvince();
                String city = location.getCity();
                String district = location.getDistrict();
                Log.e("www",latitude + "----" + longitude + province + "--" + city + "---" + district);
        /*
         * 设置WritableMap 给JS 反回值 HashMap
         */
                HashMap map = new HashMap();
                // Coordinates are sent as strings built by concatenation; for example, the double
                // 39.9 becomes "39.9".
                map.put("lat", latitude + "");
                map.put("lon", longitude + "");
                // A null province, city or district is replaced with "". The JSON therefore always
                // carries all five keys.
                if (province != null) {
                    map.put("pro", province);
                } else {
                    map.put("pro", "");
                }
                if (city != null) {
                    map.put("city", city);
                } else {
                    map.put("city", "");
                }

                if (district != null) {
                    map.put("dis", district);
                } else {
                    map.put("dis", "");
                }

                // The map is serialized because the event carries the whole fix as one "data"
                // string.
                Gson gson =new Gson();
                String data = gson.toJson(map);
                WritableMap param2 = Arguments.createMap();
                param2.putString("data", data);
                param2.putString("name", "定位信息");
                sendEvent(mReactContext, "deviceInfo", param2);
            }
            else {
                //失败时最多重试3次
                if (locCount < 3) {
                    // Each failure with a count below three asks for another fix and increments
                    // the count.
                    locationService.requestLocation();
                    locCount++;
                }
                else{
                    // Reached on the fourth consecutive failure: counts 0, 1 and 2 each trigger a
                    // retry, and count 3 lands here. That means four attempts in total before
                    // JavaScript hears of the failure.
                    locCount = 0;
                    WritableMap param2 = Arguments.createMap();
                    param2.putString("name", "定位失败");
                    sendEvent(mReactContext, "deviceInfo", param2);
                }
                Log.d("wwww","onReceiveLocation: " + locCount);
            }

        }
    }

    /**
     * A linear search by MAC that returns the first matching index, or -1 when none matches. It
     * calls equals on each stored MAC.
     */
    private int findBluetoothDevice(String address, ArrayList<BluetoothStruct> items) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMac().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Emits through RCTDeviceEventEmitter, where JavaScript listeners subscribe by event name. It
     * is also called from the background threads started below.
     */
    public void sendEvent(ReactContext reactContext,
                          String eventName,
                          @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Wraps a message under "logContent" and sends it as an "errorLog" event, separate from
     * "deviceInfo".
     */
    private void sendErrorLog(String result) {
        WritableMap param = Arguments.createMap();
        param.putString("logContent", result);
        sendEvent(mReactContext, "errorLog", param);
    }

    /**
     * Every extra of every registered action is logged, with the extra's key used as the log tag.
     * Only ACTION_FOUND changes state or sends an event.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle b = intent.getExtras();
            Object[] lstName = b.keySet().toArray();

            // 显示所有的信息
            for (int i = 0; i < lstName.length; i++) {
                String keyName = lstName[i].toString();
                String s = String.valueOf(b.get(keyName));
                Log.d(keyName, s);
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 发现蓝牙设备
                // 从intent中获取设备并检查是否已在列表中
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // A device without a name is not recorded. A later ACTION_FOUND for it that
                // carries a name is therefore still added.
                if (findBluetoothDevice(device.getAddress(), items) < 0
                        && device.getName() != null) {
                    items.add(new BluetoothStruct(device.getName(), device
                            .getAddress(), device));
                    // A new entity is created for every new device, but it is added to devices
                    // only when the name starts with "MP".
                    DeviceEntity aDevice = new DeviceEntity();
                    //筛选出名称以MP开头的设备
                    if (device.getName().startsWith("MP")) {
                        aDevice.setAdress(device.getAddress());
                        aDevice.setName(device.getName());
                        devices.add(aDevice);
                    }


                    // The event is sent for every new named device, even one that is not "MP". For
                    // example, finding "MP100" and then "Phone" sends two events that both list
                    // only MP100.
                    Gson gson =new Gson();
                    String data = gson.toJson(devices);
                    Log.e("www","设备信息---" + data);


                    WritableMap param = Arguments.createMap();
                    param.putString("device", data);
                    param.putString("name", "设备信息");
                    sendEvent(mReactContext, "deviceInfo", param);
                }
            }
        }
    };
    /**
     * Callbacks from DeviceApi. Each callback with a body reports its outcome as a "deviceInfo"
     * event whose "name" identifies the callback's result.
     */
    IDeviceDelegate deviceDelegate = new IDeviceDelegate() {
        @Override
        public void onConnectedDevice(boolean isSuccess) {
            // A failed connect clears the flag as well, so the next discovery call scans again.
            deviceConnected = isSuccess;
            if (isSuccess) {
                Log.e("www","onConnectedDevice-----" + isSuccess);
                WritableMap param1 = Arguments.createMap();
                param1.putString("name", "连接成功");
                sendEvent(mReactContext, "deviceInfo", param1);
            } else {
                WritableMap param1 = Arguments.createMap();
                param1.putString("name", "连接失败");
                sendEvent(mReactContext, "deviceInfo", param1);
            }

        }

        @Override
        public void onDisconnectedDevice(boolean isSuccess) {
            // Only a successful disconnect clears the flag and notifies JavaScript. A failed
            // disconnect sends nothing.
            if (isSuccess) {
                deviceConnected = false;
                Log.e("www","onDisconnectedDevice--" + isSuccess);
                WritableMap param1 = Arguments.createMap();
                param1.putString("name", "断开连接");
                sendEvent(mReactContext, "deviceInfo", param1);
            }
        }

        @Override
        public void onReadCard(HashMap hashMap) {

        }

        @Override
        public void onGetMacWithMKIndex(byte[] bytes) {

        }

        // Success requires all three elements to be true. For example, {true, true, false} takes
        // the failure branch, which also sends an errorLog with the three values.
        @Override
        public void onUpdateWorkingKey(boolean[] isSuccess) {
            Log.e("www", "onUpdateWorkingKey---" + isSuccess[0] + "--" + isSuccess[1] + "--" + isSuccess[2]);
            if (isSuccess[0] && isSuccess[1] && isSuccess[2]) {
                WritableMap param1 = Arguments.createMap();
                param1.putString("name", "工作密钥");
                param1.putString("isSuccess", "签到成功");
                sendEvent(mReactContext, "deviceInfo", param1);

            } else {
                WritableMap param1 = Arguments.createMap();
                param1.putString("name", "工作密钥");
                param1.putString("isSuccess", "签到失败");
                sendEvent(mReactContext, "deviceInfo", param1);
                sendErrorLog("签到失败：" + "onUpdateWorkingKey-->" + isSuccess[0] + "--" + isSuccess[1] + "--" + isSuccess[2]);
            }
        }

        // Success means a map whose "errorCode" equals "9000". The terminal's keys are renamed to
        // the names JavaScript expects and sent as one JSON string under "cardInfo".
        @Override
        public void onReadCardData(HashMap hashMap) {

            Log.e("www", "onReadCardData---" + (hashMap == null ? null : hashMap.get("errorCode")));
            if (hashMap != null && hashMap.get("errorCode").equals("9000")) {
                Map param1 = new HashMap();
                param1.put("pan", hashMap.get("cardNumber"));
                String temp = (String) hashMap.get("expiryDate");
                // Keeps only the last four characters of expiryDate; for example, "123456" becomes
                // "3456".
                param1.put("dateExpiration", temp.substring(temp.length() - 4, temp.length()));
                param1.put("ICSystemRelated", hashMap.get("icData"));
                param1.put("cardSequenceNumber", hashMap.get("cardSeqNum"));
                param1.put("track2", hashMap.get("encTrack2Ex"));
                // Maps the terminal's card type to posEntryModeCode: "00" becomes "1", "01"
                // becomes "2", "02" becomes "3", and anything else becomes "".
                String cardType = (String) hashMap.get("cardType");
                if (cardType.equals("00")) {
                    param1.put("posEntryModeCode", "1");
                } else if (cardType.equals("01")) {
                    param1.put("posEntryModeCode", "2");
                } else if (cardType.equals("02")) {
                    param1.put("posEntryModeCode", "3");
                } else {
                    param1.put("posEntryModeCode", "");
                }

                Gson gson =new Gson();
                String data = gson.toJson(param1);

                WritableMap param = Arguments.createMap();
                param.putString("name", "卡片信息");
                param.putString("cardInfo", data);
                sendEvent(mReactContext, "deviceInfo", param);
            } else {
                WritableMap param = Arguments.createMap();
                param.putString("name", "卡读取失败");
                sendEvent(mReactContext, "deviceInfo", param);
                // Only the error code is logged; the map may still hold the card's number and tracks.
                sendErrorLog("卡读取失败：" + "onReadCardData-->" + (hashMap == null  ? "hashMap == null" : "errorCode=" + hashMap.get("errorCode")));
            }
        }


        @Override
        public void onDownGradeTransaction(HashMap hashMap) {

        }

        @Override
        public void onHandleError(HashMap hashMap) {

        }

        @Override
        public void onGetPinBlock(HashMap hashMap) {
            // Only the "9000" error code counts as success. The "pin" value is then passed to
            // JavaScript unchanged under "PinInfo".
            Log.e("www1", "onGetPinBlock-----" + (hashMap == null ? null : hashMap.get("errorCode")));
            if (hashMap != null && hashMap.get("errorCode").equals("9000")) {
                String pinBlock = (String) hashMap.get("pin");
                WritableMap param1 = Arguments.createMap();
                param1.putString("name", "加密Pin");
                param1.putString("PinInfo", pinBlock);
                sendEvent(mReactContext, "deviceInfo", param1);
            } else {
                WritableMap param1 = Arguments.createMap();
                param1.putString("name", "密码加密失败");
                sendEvent(mReactContext, "deviceInfo", param1);
            }
        }

        @Override
        public void onWaitingcard() {

        }

    };

    /**
     * The receiver is registered before discovery starts so that no ACTION_FOUND broadcast is
     * missed. Any exception thrown on this thread is caught and reported as an errorLog.
     */
    @ReactMethod
    public void searchPosData() {
        try {

            deviceApi = new DeviceApi(getReactApplicationContext());
            deviceApi.setDelegate(deviceDelegate);
            // 先注册广播，再开始搜索
            intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

            intentFilter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
            // The receiver field guards against a second registration. After the first call, the
            // filter built above is not used again.
            if (receiver == null) {
                receiver = broadcastReceiver;
                mReactContext.registerReceiver(broadcastReceiver, intentFilter);
            }

            if (!isInited) {
                if (deviceApi.initDevice("BlueToothDevice")) {
                    isInited = true;
                }
            }
            if (!deviceConnected) {
                // Cancelling first restarts a scan that is already running rather than leaving the
                // old one in place.
                btAdapter.cancelDiscovery();
                btAdapter.startDiscovery();

                // Both lists are emptied so the new scan reports only devices it finds itself.
                items.clear();

                devices.clear();
            } else {
                Toast.makeText(mReactContext, "", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLog("searchPosData 出现异常 -> " + e.getMessage());
        }

    }

    /**
     * With an empty address this repeats the scan path of searchPosData, but without its
     * try/catch. With any other address it connects, and the result arrives through
     * onConnectedDevice. A null address throws at equals.
     */
    @ReactMethod
    public void connectDevice(final String adress) {

        deviceApi = new DeviceApi(getReactApplicationContext());
        deviceApi.setDelegate(deviceDelegate);
        // 地址为空时先注册广播，再开始搜索
        if (adress.equals("")) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

            filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
            if (receiver == null) {
                receiver = broadcastReceiver;
                mReactContext.registerReceiver(broadcastReceiver, filter);
            }

            if (!isInited) {
                if (deviceApi.initDevice("BlueToothDevice")) {
                    isInited = true;
                }
            }
            if (!deviceConnected) {
                btAdapter.cancelDiscovery();
                btAdapter.startDiscovery();

                items.clear();

                devices.clear();
            } else {
                Toast.makeText(mReactContext, "", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The connect call blocks, so it runs on its own thread instead of the bridge thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deviceApi.connectDevice(adress);
                }
            }).start();
        }
    }

    /**
     * The outcome is reported only through onDisconnectedDevice, and only when the disconnect
     * succeeds.
     */
    @ReactMethod
    public void stopDevice() {
        try {
            deviceApi = new DeviceApi(getReactApplicationContext());
            deviceApi.setDelegate(deviceDelegate);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deviceApi.disconnectDevice();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 刷卡
     */
    @ReactMethod
    public void startSwiper(final String money,String cardType,  String readMode, String pinMode, String keyMode) {
        // A pinMode of "0x64" becomes 100 and a keyMode of "0x07" becomes 7; any other text leaves
        // the value at 0. The third byte passed to onlyReadCard is always 0x00. The card data
        // arrives later through onReadCardData.
        try {

            int keyValue = 0;
            if (readMode.equals("0x00")) {
            }

            int pinValue = 0;
            if (pinMode.equals("0x64")) {
                pinValue = 100;
            }

            if (keyMode.equals("0x07")) {
                keyValue = 7;
            }


            // The timestamp has 14 digits; substring(2) drops the century, so a 12-digit
            // yyMMddHHmmss value is sent.
            String dateTime = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.getDefault()).format(new Date());

            deviceApi = new DeviceApi(getReactApplicationContext());
            deviceApi.setDelegate(deviceDelegate);
            // These copies are needed because pinValue and keyValue are reassigned, so the
            // anonymous class cannot capture them directly.
            final int finalPinValue = pinValue;
            final int finalKeyValue = keyValue;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deviceApi.onlyReadCard(money, dateTime.substring(2), (byte) 0x00,
                            (byte) finalPinValue, (byte) finalKeyValue);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLog("开始刷卡 出现异常 -> " + e.getMessage());
        }
    }

    /**
     * Sends the terminal's "deviceType" under "sort". When the info map is null nothing is sent.
     * Exceptions thrown inside run happen on the new thread, so the catch below does not see them.
     */
    @ReactMethod
    public void getKsn() {
        try {
            deviceApi = new DeviceApi(getReactApplicationContext());
            deviceApi.setDelegate(deviceDelegate);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final HashMap hashMap = deviceApi.getDeviceKSNInfo();
                    Log.e("www", "getKsn----" + hashMap);
                    if (hashMap != null) {
                        WritableMap param = Arguments.createMap();
                        param.putString("name", "终端类型");
                        param.putString("sort", (String) hashMap.get("deviceType"));
                        sendEvent(mReactContext, "deviceInfo", param);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLog("getKsn 出现异常 -> " + e.getMessage());
        }
    }

    /**
     * 获取设备标识信息
     */
    @ReactMethod
    public void getDeviceInfo() {
        // Picks "ksn", "factor" and "cipher" from the identity map and sends them as one JSON
        // string under "dataInfo". Nothing is sent when the map is null.
        try {
            deviceApi = new DeviceApi(getReactApplicationContext());
            deviceApi.setDelegate(deviceDelegate);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final HashMap hashMap = deviceApi
                            .getDeviceIdentifyInfo();
                    Log.e("Www","getDeviceInfo----" + hashMap);
                    if (hashMap != null) {
                        Map param1 = new HashMap();
                        param1.put("ksn", hashMap.get("ksn"));
                        param1.put("factor", hashMap.get("factor"));
                        param1.put("cipher", hashMap.get("cipher"));
                        Gson gson =new Gson();
                        String data = gson.toJson(param1);
                        WritableMap param = Arguments.createMap();
                        param.putString("name","标识信息");
                        param.putString("dataInfo",data);
                        sendEvent(mReactContext, "deviceInfo", param);
                    }

                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLog("getDeviceInfo 出现异常 -> " + e.getMessage());
        }
    }

    /**
     * 获取59域数据
     */
    @ReactMethod
    public void getField59() {
        // The field string is sent as it is returned, with no check for null.
        try {
            deviceApi = new DeviceApi(getReactApplicationContext());
            deviceApi.setDelegate(deviceDelegate);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String field59Data = deviceApi.getIso8583Feild59();
                    WritableMap param = Arguments.createMap();
                    param.putString("name", "59域数据");
                    param.putString("dataInfo", field59Data);
                    Log.e("www", "getField59---" + field59Data);
                    sendEvent(mReactContext, "deviceInfo", param);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLog("获取59域信息 出现异常 -> " + e.getMessage());
        }
    }


    /**
     * 获取设备序列号
     */
    @ReactMethod
    public void getDeviceSN() {
        // The serial number is sent under "sn", and "sn" is also the event name.
        try {
            deviceApi = new DeviceApi(getReactApplicationContext());
            deviceApi.setDelegate(deviceDelegate);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String sn = deviceApi.getDeviceSN();
                    WritableMap param = Arguments.createMap();
                    param.putString("name", "sn");
                    param.putString("sn", sn);
                    sendEvent(mReactContext, "deviceInfo", param);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLog("单独获取设备sn 出现异常 -> " + e.getMessage());
        }
    }

    /**
     * Unlike the other device methods, this one has no try/catch and reports no result itself.
     */
    @ReactMethod
    public void confirmTransaction() {
        deviceApi = new DeviceApi(getReactApplicationContext());
        deviceApi.setDelegate(deviceDelegate);
        new Thread(new Runnable() {
            @Override
            public void run() {
                deviceApi.confirmTransaction();
            }
        }).start();
    }


    /**
     * 写入工作密钥
     */
    @ReactMethod
    public void writeSessionKey(final String pinKey,final String macKey,final String trackKey) {
        // DeviceApi takes the MAC key first, so the argument order differs from this method's own
        // parameters. The outcome arrives through onUpdateWorkingKey.
        try {

            deviceApi = new DeviceApi(getReactApplicationContext());
            deviceApi.setDelegate(deviceDelegate);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deviceApi.updateWorkingKey(macKey, pinKey, trackKey);
                }
            }).start();
        }  catch (Exception e) {
            e.printStackTrace();
            sendErrorLog("writeSessionKey 出现异常 -> " + e.getMessage());
        }
    }


    /**
     * 获取PIN
     */
    @ReactMethod
    public void getPin() {
        // The encrypted PIN block arrives later through onGetPinBlock, not from this call.
        try {
            deviceApi = new DeviceApi(getReactApplicationContext());
            deviceApi.setDelegate(deviceDelegate);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deviceApi.getEncPinblock(null, (byte) 0x00, null);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorLog("getPin 出现异常 -> " + e.getMessage());
        }
    }

    /**
     * Returning true lets this module replace another module registered under the name "TyPos".
     */
    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }
}
