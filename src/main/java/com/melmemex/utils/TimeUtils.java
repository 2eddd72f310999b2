package com.melmemex.utils;

import java.util.TimeZone;

public class TimeUtils {

    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

    /**
     * 两个毫秒时间在指定时区是否是同一天
     */
    public static boolean isSameDay(long millis1, long millis2, TimeZone timeZone) {
        return toDay(millis1, timeZone) == toDay(millis2, timeZone);
    }

    // Days since the epoch in the given zone (times before 1970 are not expected).
    private static long toDay(long millis, TimeZone timeZone) {
        return (millis + timeZone.getOffset(millis)) / MILLIS_PER_DAY;
    }
}
