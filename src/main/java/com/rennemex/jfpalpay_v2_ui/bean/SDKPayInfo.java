/*
 * Holds one order as plain String fields plus an auth flag and its message. Being Serializable, it
 * can travel as an Intent extra. Fields without a getter, such as mobile number, coordinates and
 * city, are only ever read through serialization.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import java.io.Serializable;

/**
 * 交易的订单信息，随Intent传递，并作为请求参数发往支付平台
 */
public class SDKPayInfo implements Serializable {

    /**
     * Kept as text; no number format is checked here.
     */
    private String amount;
    private String mobileNo;
    private String merchantCode;
    private String orgCode;
    /**
     * Coordinates are kept as text, in whatever format the caller writes.
     */
    private String longitude;
    private String latitude;
    /**
     * City name as supplied by the caller; not checked here.
     */
    private String city;
    /** 平台订单号，订单认证后由平台的应答填入 */
    private String sysOrderId;
    /**
     * Set with the order and read back through its getter.
     */
    private String payType;
    private String merchantOrderId;
    private String goodsDesc;
    /**
     * False until a setter marks the order as authorized.
     */
    private boolean authComplete;
    /** 订单认证的应答消息 */
    private String orderAuthMessage;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSysOrderId() {
        return sysOrderId;
    }

    public void setSysOrderId(String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setMerchantOrderId(String merchantOrderId) {
        this.merchantOrderId = merchantOrderId;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public boolean isAuthComplete() {
        return authComplete;
    }

    public void setAuthComplete(boolean authComplete) {
        this.authComplete = authComplete;
    }

    public String getOrderAuthMessage() {
        return orderAuthMessage;
    }

    public void setOrderAuthMessage(String orderAuthMessage) {
        this.orderAuthMessage = orderAuthMessage;
    }
}
