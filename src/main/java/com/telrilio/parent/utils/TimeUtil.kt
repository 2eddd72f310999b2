package com.telrilio.parent.utils

import java.util.Locale

object TimeUtil {

    /**
     * Formats a duration as "mm:ss", or "h:mm:ss" from one hour on; e.g. 75000 gives "01:15".
     * Negative values count as 0.
     */
    fun milliSecondToTime(milliSecond: Long): String {
        // Integer division drops the part-second, so 1999 ms shows as "00:01".
        val totalSeconds = if (milliSecond > 0) milliSecond / 1000 else 0
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    fun milliSecondToTime(milliSecond: Int): String = milliSecondToTime(milliSecond.toLong())
}
