/*
 * Writes debug-level lines under one fixed tag, formatting through String.format, so args must
 * match the format's specifiers.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.util.Log;

/**
 * SDK日志
 */
public class SdkLogger {

    private static final String TAG = "RenneMexPay";

    public static void log(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
