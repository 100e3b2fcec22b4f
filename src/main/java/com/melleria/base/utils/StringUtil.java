package com.melleria.base.utils;

public class StringUtil {

    /**
     * The value's text, or "" for null.
     */
    public static String getString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
