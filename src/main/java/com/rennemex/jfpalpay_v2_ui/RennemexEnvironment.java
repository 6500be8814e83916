/*
 * Holds the pay and upload URLs and copies each one into UrlConfig's static fields at the moment
 * it is set. It also forwards a one-time environment flag to the native support singleton.
 */
package com.rennemex.jfpalpay_v2_ui;

import com.dianshua.paysdk.jni.DSSDKNativeSupport;
import com.rennemex.jfpalpay_v2_ui.request.UrlConfig;

public final class RennemexEnvironment {
	
	private String payURL = "";
	private String uploadURL = "";
	
	/**
	 * 设定支付接口URL
	 * @param payURL
	 */
	public void setPayURL(String payURL) {
		this.payURL = payURL;
		// Writing to the static field changes the URL for every reader of UrlConfig, not only for
		// this object.
		UrlConfig.payURL = this.getPayURL();
	}
	/**
	 * 设定上传文件URL。
	 * @param uploadURL
	 */
	public void setUploadURL(String uploadURL) {
		this.uploadURL = uploadURL;
		UrlConfig.uploadURL = this.getUploadURL();
	}
	/**
	 * 获取支付URL
	 */
	public String getPayURL() {
		return payURL;
	}
	/**
	 * 获取上传服务URL
	 */
	public String getUploadURL() {
		return uploadURL;
	}
	
	private boolean environmentFlagSet = false;

	/**
	 * 设定当前支付URL对应的环境，只在第一次调用时生效
	 * @param flag 取值范围 0-2
	 */
	public void setEnvironmentFlag(int flag) {
		if (flag >= 0 && flag < 3) {
			if(!environmentFlagSet){
				// The latch is per object and is set before the native call. Out-of-range flags
				// fail the outer check and leave it unset: for example, 5 is ignored, then 1
				// applies, then 2 is ignored.
				environmentFlagSet = !environmentFlagSet;
				DSSDKNativeSupport.getInstance().setEnvironmentFlag(flag);
			}			
		}
	}
}
