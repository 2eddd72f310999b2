/*
 * Study states with a display title and a string value. parse returns NOT_STARTED for a null
 * string or any string that does not exactly match a value.
 */
package com.telrilio.parent.module.study

enum class StudyStatus(val title: String, val value: String) {
    REVIEW("复习", "review"),
    STUDY("学习", "study"),
    NOT_STARTED("未开始", "not_started");

    companion object {
        fun parse(value: String?): StudyStatus {
            return values().find { it.value == value }
                ?: NOT_STARTED
        }
    }
}
