/*
 * Checks whether two dates fall on the same calendar day in the default time zone, comparing the
 * year, month and day fields.
 */
package com.telrilio.parent.module.media

import java.util.Calendar
import java.util.Date

fun isSameDate(date1: Date?, date2: Date?): Boolean {
    return if (date1 != null && date2 != null) {
        val cal1 = Calendar.getInstance()
        cal1.time = date1
        val cal2 = Calendar.getInstance()
        cal2.time = date2
        (cal1[Calendar.YEAR] == cal2[Calendar.YEAR]
                && cal1[Calendar.MONTH] == cal2[Calendar.MONTH]
                && cal1[Calendar.DAY_OF_MONTH] == cal2[Calendar.DAY_OF_MONTH])
    } else {
        // Either date being null counts as different.
        false
    }
}
