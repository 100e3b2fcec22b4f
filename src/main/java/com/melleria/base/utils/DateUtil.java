/*
 * Formats dates in the US locale, so digits and month names do not follow the device language.
 */
package com.melleria.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String getTimeFormat(Date date, String pattern) {
        // A new formatter per call; SimpleDateFormat is not thread-safe, so none is shared.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * The day as yyyyMMdd, e.g. "20260101".
     */
    public static String getDateStrCompact(Date date) {
        return getTimeFormat(date, "yyyyMMdd");
    }
}
