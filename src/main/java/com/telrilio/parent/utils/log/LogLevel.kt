/*
 * Six log severity levels, declared from VERBOSE up to ERROR.
 */
package com.telrilio.parent.utils.log

enum class LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    CONFIG,
    WARNING,
    ERROR
}
