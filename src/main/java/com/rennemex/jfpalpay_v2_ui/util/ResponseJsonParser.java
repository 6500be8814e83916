/*
 * Wraps a ResponseBuilder into the JSON callers receive. The platform's answer goes under result
 * when the message parses as a JSON object with a mate key. Otherwise a synthetic mate is built
 * from the SDK's own code and message, so result.mate has code and msg in both cases.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将请求结果转换为回调给调用方的JSON：{"code": SDK结果码, "result": 平台应答, "type": 支付方式}。
 * 平台应答中的mate带有平台的结果码与消息；没有平台应答时，mate带有SDK的结果码与消息。
 */
public class ResponseJsonParser {

    public static JSONObject toJson(ResponseBuilder result) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", result.getCode());
            json.put("result", platformAnswer(result));
            json.put("type", result.getPayType());
            return json;
        } catch (JSONException e) {
            // A failed conversion yields null, which ResponseCallback.onResponse routes to
            // onFailure.
            return null;
        }
    }

    private static JSONObject platformAnswer(ResponseBuilder result) throws JSONException {
        String msg = result.getMsg();
        // Only text starting with "{" is tried as JSON. Plain text, such as a network-error
        // message, and JSON lacking mate fall through to the synthetic answer.
        if (msg != null && msg.startsWith("{")) {
            try {
                JSONObject answer = new JSONObject(msg);
                if (answer.has("mate")) {
                    return answer;
                }
            } catch (JSONException e) {
                // Not a platform answer: the message is the SDK's own.
            }
        }
        // The synthetic mate repeats the SDK code, so for a network failure both the outer code
        // and mate.code are 1001.
        JSONObject mate = new JSONObject();
        mate.put("code", result.getCode());
        mate.put("msg", result.getMsg());
        return new JSONObject().put("mate", mate);
    }
}
