/*
 * Exposes camera-based OCR of identity cards and bank cards to React Native JavaScript, plus a
 * helper that reads a file and returns it as Base64. idCardFront and bankCard start the OCR
 * activities with request codes 100, 200 or 300, passing the licence string. The listener
 * registered in the constructor receives their results, copies the recognised fields into a map,
 * serialises it with Gson and emits it as an "IDCardInfo" event through sendEvent.
 */
package com.talronex.ocr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.cloudwalk.BankOcrSDK;
import cn.cloudwalk.IDCardSDK;
import cn.cloudwalk.libproject.CloudwalkBankCardOCRActivity;
import cn.cloudwalk.libproject.OcrCameraActivity;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class IDCardOCR extends ReactContextBaseJavaModule  {
    //OCR SDK使用的licence
    public static String licence = "MjkxMTE6bv4cWRGlJ3Xwz0R7bIayjci5Jpff9jkb9+Bk/+Ks7DZv4qL99+Vx4hLh5QLo7psx3jqhijmk0wwz9neW3vhm4bvu2zmj6iod4yqdy+rw5+sk2+mU4+Ql9+qw259l9+tl8nAl/+S=";
    public static final int REQ_CAMERA1 = 0x02;
    public static final int REQ_CAMERA2 = 0x04;
    /**
     * autoRotate:是否自动识别银行卡方向
     * faceserver：请配置为自己的后台地址
     * faceappid：请配置为自己的用户名
     * faceappser：请配置为自己的密码
     */
    public static boolean autoRotate;
    public static int liveCount = 3;
    public static int liveTime = 8;
    public static String faceserver = "请配置后台地址";
    public static String faceappid = "请配置用户名";
    public static String faceappser = "请配置密码";
    //文字识别
    public IDCardSDK idCardSDK;
    //bank文字识别
    public BankOcrSDK bankOcrSDK;
    //图片存储地址的文件夹
    public String publicFilePath;
    int initRet = -1;
    SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
    private Callback mCallback = null;
    private ReactApplicationContext mReactContext=null;
    private Dialog mDialog;
    public IDCardOCR(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext=reactContext;
        // Registering in the constructor means results for codes 100, 200 and 300 are caught from
        // the first scan on.
        mReactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Override
    public String getName() {
        return "IDCardOCR";
    }

    @ReactMethod

    public  void idCardFront(int type){
        Intent intent = new Intent(getReactApplicationContext(), OcrCameraActivity.class);
        intent.putExtra("LICENCE", licence);
        // Type 1 starts the front-side scan with request code 100; any other value, such as 0 or
        // 2, starts the back-side scan with code 200, and the listener picks which fields to read
        // by that code.
        if (type==1){
            intent.putExtra("ocr_flag", 1);  //  1:正面 ；0：反面
            getReactApplicationContext().startActivityForResult(intent, 100, null);
        }else {
            intent.putExtra("ocr_flag", 0);
            getReactApplicationContext().startActivityForResult(intent, 200, null);
        }


    }

    @ReactMethod
    public  void bankCard(){
        Intent bankIntent = new Intent(getReactApplicationContext(), CloudwalkBankCardOCRActivity.class);
        bankIntent.putExtra("LICENCE", licence);
        //时候自动识别银行卡方向
        bankIntent.putExtra("BANKCARD_AUTO_RATIO", autoRotate);
        // Request code 300 routes the result to the bank-card branch of the listener; autoRotate
        // is static, so its value applies to every instance, and it defaults to false.
        getReactApplicationContext().startActivityForResult(bankIntent, 300, null);
    }
    @ReactMethod
    public void imageToBase64(String  path, Callback callback){
        // An empty or null path is rejected before any file access, answering with the pair
        // ("ERROR", message).
        if (TextUtils.isEmpty(path)) {
            callback.invoke("ERROR",  "路径错");
            return;
        }
        InputStream is = null;
        byte[] data = null;
        String result = null;
        boolean failed = false;
        String errorMessage = null;
        // On success the callback gets ("OK", base64) from inside the try; a React Native callback
        // may be invoked only once, so the error reply below depends on failed rather than on
        // errorMessage.
        try {
            is = new FileInputStream(path);
            data = new byte[is.available()];
            is.read(data);
            // Base64.DEFAULT wraps its output into lines, so the returned string contains newline
            // characters.
            result = Base64.encodeToString(data, Base64.DEFAULT);
            callback.invoke("OK",  result);
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
            errorMessage = e.getMessage();
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A close failure only changes errorMessage; after a successful read failed is
                    // still false, so no second callback follows.
                    errorMessage = e.getMessage() + "ioexce";
                }
            }
        }
        // 仅在读取失败时回调错误
        if (failed) {
            callback.invoke("ERROR",  errorMessage);
        }
    }

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Each branch below requires RESULT_OK and a non-null Intent, so a cancelled scan
            // sends JavaScript no event at all.
            super.onActivityResult(activity, requestCode, resultCode, data);
            //身份证识别回调
            if (requestCode==100&& resultCode == Activity.RESULT_OK) {
               if (data!=null){
                   Map<String, String> info = new HashMap<String, String>();
                   // Prefixing "" turns a missing extra into the text "null", so every key is
                   // present in the JSON; the extras race, id and birth are renamed folk, cardno
                   // and birthday.
                   info.put("name", "" + data.getStringExtra("name"));
                   info.put("sex",   "" + data.getStringExtra("sex"));
                   info.put("folk",  "" + data.getStringExtra("race"));
                   info.put("cardno",  "" + data.getStringExtra("id"));
                   info.put("birthday",  "" + data.getStringExtra("birth"));
                   info.put("address",  "" + data.getStringExtra("address"));
                   info.put("img", "" + data.getStringExtra("filepath_key"));
                   Log.e("www", data.getStringExtra("filepath_key"));//获取身份证照片路径，通过传递路径即可转化为base64
                   Gson gson = new Gson();
                   String json = gson.toJson(info);
                   WritableMap writableMap = Arguments.createMap();
                   // Front and back results share the event name IDCardInfo, so JavaScript tells
                   // them apart by this name field and must parse dataInfo, which is a JSON
                   // string.
                   writableMap.putString("name","正面信息");
                   writableMap.putString("dataInfo",json);
                   sendEvent(mReactContext, "IDCardInfo", writableMap);

               }

            }else if (requestCode==200&& resultCode == Activity.RESULT_OK){
                
                if (data!=null) {
                    Map<String, String> info = new HashMap<String, String>();
                    // The back side carries the issuing authority and two validity dates; its
                    // image path, like the front's, comes from filepath_key.
                    info.put("authority", "" + data.getStringExtra("authority"));
                    info.put("validdate1",   "" + data.getStringExtra("validdate1"));
                    info.put("validdate2",  "" + data.getStringExtra("validdate2"));
                    info.put("img", "" + data.getStringExtra("filepath_key"));//获取身份证照片路径
                    Gson gson = new Gson();
                    String json = gson.toJson(info);
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("name","反面信息");
                    writableMap.putString("dataInfo",json);
                    sendEvent(mReactContext, "IDCardInfo", writableMap);
                }
            }else if (requestCode==300&& resultCode == Activity.RESULT_OK) {

                if (data!=null) {
                    Map<String, String> info = new HashMap<String, String>();
                    info.put("cardNum", "" + data.getStringExtra("cardNum"));
                    info.put("bankName", "" + data.getStringExtra("bankName"));
                    info.put("cardName", "" + data.getStringExtra("cardName"));
                    info.put("cardType", "" + data.getStringExtra("cardType"));
                    info.put("img", "" + data.getStringExtra("cardPath"));//获取银行卡照片路径
                    Gson gson = new Gson();
                    String json = gson.toJson(info);
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("name","银行卡信息");
                    // The bank-card result puts its JSON under dic rather than dataInfo on the
                    // same IDCardInfo event, so JavaScript must check name before reading the
                    // payload.
                    writableMap.putString("dic",json);
                    sendEvent(mReactContext, "IDCardInfo", writableMap);
                }
            }


        }
    };
    public void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // Events go through the device event emitter, which JavaScript receives by subscribing to
        // the event name; params may be null.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
