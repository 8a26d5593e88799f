/*
 * Gives the start of the current day in the device's default time zone, by zeroing the time fields
 * of a Calendar set to now.
 */
package com.ck.sdk.aa.util;

import java.util.Calendar;

public class TimeUtils {

    /** 今天零点的时间（毫秒） */
    public static long getZeroTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
