/*
 * Pairs a task id with an epoch-millisecond timestamp for use-time tracking.
 */
package com.telrilio.english.music

data class TimeInfo(
    val taskId: Int,
    val timeMillis: Long
)
