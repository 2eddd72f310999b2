/*
 * Lesson kinds with a display title and a matching string value; parse returns FORMAL for null or
 * unknown values.
 */
package com.telrilio.parent.module.study

enum class LessonType(val title: String, val value: String) {
    REVIEW("复习课", "review"),
    FORMAL("正式课", "formal");

    companion object {
        fun parse(value: String?): LessonType {
            return values().find {
                return@find it.value == value
            } ?: FORMAL
        }
    }
}
