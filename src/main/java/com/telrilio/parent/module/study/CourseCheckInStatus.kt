/*
 * Maps the server's check-in status strings to button states; parse falls back to NOT_STARTED for
 * null or unknown values.
 */
package com.telrilio.parent.module.study

enum class CourseCheckInStatus(val title: String, val value: String) {
    /**复习*/
    REVIEW("去复习", "review"),
    /**去打卡*/
    STUDY("去打卡", "study"),
    /**未开始*/
    NOT_STARTED("未开始", "not_started");

    companion object {
        fun parse(value: String?): CourseCheckInStatus {
            return CourseCheckInStatus.values().find { it.value == value } ?: NOT_STARTED
        }
    }
}
