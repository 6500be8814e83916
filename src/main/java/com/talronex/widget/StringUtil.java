package com.talronex.widget;

public class StringUtil {

    /** The string itself, or "" for null, so a missing JS option reaches the SDK as "". */
    public static String get(String value) {
        return value == null ? "" : value;
    }
}
