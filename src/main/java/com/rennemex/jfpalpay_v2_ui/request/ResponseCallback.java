/*
 * Routes a request result to onSuccess or onFailure. It converts the result with
 * ResponseJsonParser.toJson and treats it as success only when both the SDK code and the nested
 * result.mate code equal the SUCCESS code.
 */
package com.rennemex.jfpalpay_v2_ui.request;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.ResponseJsonParser;

import org.json.JSONObject;

/**
 * 请求结果的回调：平台应答且其mate结果码为0000时走onSuccess，否则走onFailure
 */
public abstract class ResponseCallback {

    public void onResponse(ResponseBuilder result) {
        JSONObject json = ResponseJsonParser.toJson(result);
        // A null json from a failed conversion counts as failure. So does an answer such as SDK
        // code 0000 with mate code E102.
        if (json != null && ResultCodes.SUCCESS.getCode().equals(json.optString("code"))
                && ResultCodes.SUCCESS.getCode().equals(json.optJSONObject("result").optJSONObject("mate").optString("code"))) {
            onSuccess(result);
        } else {
            onFailure(result);
        }
    }

    protected abstract void onSuccess(ResponseBuilder result);

    protected abstract void onFailure(ResponseBuilder result);
}
