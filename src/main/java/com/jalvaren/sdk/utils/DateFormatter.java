/*
 * Formats the current moment with a caller's pattern, building a fresh formatter each call with
 * the default locale and time zone.
 */
package com.jalvaren.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * The current local time in the SimpleDateFormat pattern, e.g. "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
