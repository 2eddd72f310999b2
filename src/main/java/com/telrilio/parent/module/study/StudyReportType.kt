/*
 * Report kinds with their tab title and numeric id. parse maps a null or unmatched id to UNKNOWN.
 */
package com.telrilio.parent.module.study

enum class StudyReportType(val title: String, val value: Int) {
    COURSE("课程报告", 1),
    STUDENT("学员报告", 2),
    UNKNOWN("未知", 0);

    companion object {
        fun parse(id: Int?): StudyReportType {
            return values().find { it.value == id }
                ?: UNKNOWN
        }
    }
}
