package com.telrilio.parent.crash

import com.telrilio.parent.utils.log.LogUtil

/**
 * Reports an exception that was caught and handled, tagged with the step it happened in, through
 * the remote log.
 */
object CrashReportHelper {

    fun catchException(e: Throwable, type: CrashType) {
        LogUtil.e("catchException type=${type.name}", e)
    }
}
