/*
 * Bridges React Native JavaScript to an NFC payment SDK and to the device's NFC settings. The
 * constructor initialises the SDK singleton and registers an activity-result listener; NFCPay
 * turns the JavaScript options into a PayInfo and launches the SDK's DetailsActivity with request
 * code 10. When that activity returns, the listener parses its JSON reply with Gson into the
 * nested PayResult, ResultData and MetaData classes and reports the outcome as a toast.
 * onCatalystInstanceDestroy releases the SDK that the constructor set up.
 */
package com.talronex.nfcpay;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.rennemex.jfpalpay_v2_ex_ui.details.DetailsActivity;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.talronex.widget.StringUtil;

public class NFCPay extends ReactContextBaseJavaModule {

    private ReactApplicationContext mContext;

    public NFCPay(ReactApplicationContext reactContext) {
        super(reactContext);

        this.mContext = reactContext;
        //注册activityResult监听
        mContext.addActivityEventListener(listener);
        //是否支持iuc卡支付
        Boolean iucSupported = false;
        // iucSupported is fixed to false, so the else branch always runs, setting the second URL
        // pair and environment flag 2; true would select the first pair with flag 0.
        RennemexEnvironment jpEnvironment = new RennemexEnvironment();

        if (iucSupported) {
            jpEnvironment.setPayURL("https://test-openpay.91dbq.com/"); // 设置测试环境
            jpEnvironment.setUploadURL("https://upfiles.91dbq.com/");
            jpEnvironment.setEnvironmentFlag(0);
        }else {
            jpEnvironment.setPayURL("https://openpays.91dbq.com/");
            jpEnvironment.setUploadURL("https://upload-openpayfile.91dbq.com/");
            jpEnvironment.setEnvironmentFlag(2);
        }

        // init receives the configured environment, so the URLs and flag must be set before this
        // call.
        RenneMexPay.getInstance().init(getReactApplicationContext(), jpEnvironment);
    }

    private ActivityEventListener listener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
            // A null Intent, as on a return without data, produces no toast and no log.
            if (data != null) {

                switch (requestCode) {
                    case 10:

                        String msg = data.getStringExtra("com.rennemex.jfpalpay.msg");//返回数据
                        PayResult payResult = new Gson().fromJson(msg, PayResult.class);
                        // Success needs both codes to be "0000"; an outer "0000" with mate code
                        // "1001" and msg "card error" toasts "card error", and any other outer
                        // code also toasts result.mate.msg.
                        if(payResult.getCode().equals("0000")){
                            if(payResult.getResult().getMate().getCode().equals("0000")){
                                Toast.makeText(mContext,"交易成功",Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(mContext,payResult.getResult().getMate().getMsg(),Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(mContext,payResult.getResult().getMate().getMsg(),Toast.LENGTH_SHORT).show();
                        }
                        Log.d("MSG", "onActivityResult: "+msg);
                        break;
                }
            }
        }
    };
    //NFC支付接口
    @ReactMethod
    public void NFCPay(ReadableMap options){

        // The PayInfo travels as an extra under the key DetailsActivity reads; request code 10 is
        // what the listener matches, and nothing is returned to JavaScript.
        Intent it = new Intent(mContext,DetailsActivity.class);
        PayInfo payInfo = createPayInfo(options);
        it.putExtra("com.rennemex.jfpalpay.payInfo", payInfo);//传参
        mContext.startActivityForResult(it, 10,null);

    }

    //检查Nfc
    @ReactMethod
    public void checkNFC(Callback callback){

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        // getDefaultAdapter is null on devices without NFC hardware, so 0 means no NFC and 1 only
        // means the hardware exists, not that NFC is switched on.
        callback.invoke(nfcAdapter==null?0:1);
    }

    //打开Nfc设置界面
    @ReactMethod
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void setNFC() {
        Intent setnfc = new Intent(Settings.ACTION_NFC_SETTINGS);
        // Started from the application context, so the settings screen needs a task of its own.
        setnfc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getReactApplicationContext().startActivity(setnfc);
    }

    /**
     * Returning true lets this module replace another native module registered under the same
     * name.
     */
    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Override
    public String getName() {
        // JavaScript reaches the module by this name through NativeModules.
        return "NFCPay";
    }

    private PayInfo createPayInfo(ReadableMap readableMap) {
        PayInfo payInfo = new PayInfo();
        // Each value is read with getString, so JavaScript must send amount and the rest as
        // strings; the org code comes from the key orgId.
        payInfo.setAmount(StringUtil.get(readableMap.getString("amount")));
        payInfo.setMobileNo(StringUtil.get(readableMap.getString("mobileNo")));
        payInfo.setMerchantCode(StringUtil.get(readableMap.getString("merchantCode")));//商户号
        payInfo.setOrgCode(StringUtil.get(readableMap.getString("orgId")));//机构号
        payInfo.setLongitude(StringUtil.get(readableMap.getString("longitude")));
        payInfo.setLatitude(StringUtil.get(readableMap.getString("latitude")));
        payInfo.setCity(StringUtil.get(readableMap.getString("city")));
        payInfo.setSysOrderId(StringUtil.get(readableMap.getString("sysOrderId")));//平台订单号
        payInfo.setPayType(StringUtil.get(readableMap.getString("payType")));//支付方式类型
        payInfo.setMerchantOrderId(StringUtil.get(readableMap.getString("merchantOrderId")));//商户订单号
        payInfo.setGoodsDesc(StringUtil.get(readableMap.getString("goodsDesc")));
        return payInfo;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Pairs with the init in the constructor, releasing the singleton when the React instance
        // is torn down.
        RenneMexPay.getInstance().destroy(); // 释放资源
    }

    /**
     * Gson fills fields by name from JSON shaped
     * {"code":..,"type":..,"result":{"mate":{"code":..,"msg":..}}}; keys absent from the JSON
     * leave their fields null.
     */
    public static class PayResult {

        private String code;
        private ResultData result;
        private String type;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public ResultData getResult() {
            return result;
        }

        public void setResult(ResultData result) {
            this.result = result;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }


    }

    public static class ResultData {

        private MetaData mate;

        public MetaData getMate() {
            return mate;
        }

        public void setMate(MetaData mate) {
            this.mate = mate;
        }
    }

    /**
     * The listener treats code "0000" as success; otherwise msg supplies the toast text.
     */
    public static class MetaData {

        private String code;
        private String msg;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
