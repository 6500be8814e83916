/*
 * Mutable holder for per-transaction settings that extends SDKPayInfo. Every field is read and
 * written through plain getters and setters with no validation, so callers fill in only what a
 * given call needs.
 */
package com.rennemex.jfpalpay_v2_ui;

import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo;

import java.util.List;

/**
 * 
 * 进行支付交易的基础信息封装类
 * <p>
 * 交易过程中根据需要填写相应的字段
 * </p>
 *
 */
public final class PayInfo extends SDKPayInfo {

    /**活动类型 （默认为com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-dst）*/
    private String appType = RenneMexPay.GENERALDUTY_SDK;
    /**进行交易时需要扫描的蓝牙列表*/
    private String[] swiperList = new String []{};
    
    /**指定APP的刷卡类型*/
    private String blInfo = "";
    /**网络请求超时时间*/
    private String requestTimeout;
    /**刷卡耳机读取超时时间*/
    private String readTimeout;
    /**
     * Kept as a String, like the two timeouts above, and null until it is set.
     */
    private String requestAmount;
    /**批量获取的机器SN*/
    private List<String> snList;
	public String getAppType() {
		return appType;
	}
	public void setAppType(String appType) {
		this.appType = appType;
	}
	/**
	 * The array reference is stored and returned as it is, so later changes to the caller's array
	 * show through here.
	 */
	public String[] getSwiperList() {
		return swiperList;
	}
	public void setSwiperList(String[] swiperList) {
		this.swiperList = swiperList;
	}
	public String getBlInfo() {
		return blInfo;
	}
	public void setBlInfo(String blInfo) {
		this.blInfo = blInfo;
	}
	
	public String getRequestTimeout() {
		return requestTimeout;
	}
	public void setRequestTimeout(String requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
	public String getReadTimeout() {
		return readTimeout;
	}
	public void setReadTimeout(String readTimeout) {
		this.readTimeout = readTimeout;
	}
	public String getRequestAmount() {
		return requestAmount;
	}
	public void setRequestAmount(String requestAmount) {
		this.requestAmount = requestAmount;
	}
	/**
	 * Null until setSnList is called, unlike swiperList, which starts as an empty array.
	 */
	public List<String> getSnList() {
		return snList;
	}
	public void setSnList(List<String> snList) {
		this.snList = snList;
	}
}
