/*
 * Formats time values as text with a caller-given pattern in the default locale, from either
 * milliseconds or Unix seconds.
 */
package com.melmemex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataFormatUtil {

    /**
     * 格式化毫秒时间，如 format(millis, "yyyy-MM-dd")
     */
    public static String format(long millis, String pattern) {
        // A new formatter is built per call, so no instance is shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 格式化Unix时间（秒）
     */
    public static String formatUnixTime(long seconds, String pattern) {
        // Converts seconds to milliseconds, so 1 becomes 1000.
        return format(seconds * 1000, pattern);
    }
}
