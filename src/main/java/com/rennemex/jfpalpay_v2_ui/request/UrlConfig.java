/*
 * Global, mutable base addresses for platform requests; both start empty until assigned.
 */
package com.rennemex.jfpalpay_v2_ui.request;

/**
 * 支付平台的地址，由RennemexEnvironment设定；每个请求发往 payURL + 方法名
 */
public class UrlConfig {

    public static String payURL = "";

    public static String uploadURL = "";
}
