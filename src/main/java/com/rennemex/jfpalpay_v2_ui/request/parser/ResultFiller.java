/*
 * Copies fields from the platform answer inside a request result into an order. It sets the
 * sysOrderId only when the answer has one, and always sets the mate message as the auth message,
 * so a refused order still records the reason.
 */
package com.rennemex.jfpalpay_v2_ui.request.parser;

import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.ResponseJsonParser;

import org.json.JSONObject;

/**
 * 用平台的应答填写订单信息：平台订单号，以及作为订单认证消息的mate消息
 */
public class ResultFiller {

    public void fill(ResponseBuilder result, SDKPayInfo info) {
        JSONObject answer = ResponseJsonParser.toJson(result).optJSONObject("result");
        if (answer.has("sysOrderId")) {
            info.setSysOrderId(answer.optString("sysOrderId"));
        }
        info.setOrderAuthMessage(answer.optJSONObject("mate").optString("msg"));
    }
}
