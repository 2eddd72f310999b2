/*
 * Pairs each stage-test status string with a display title; values that match nothing become
 * UNKNOWN.
 */
package com.telrilio.parent.module.study

enum class MonthTestStatus(val title: String, val value: String) {
    TO_FINISH("\u53bb\u5b8c\u6210", "to_finish"), FINISHED("\u5df2\u5b8c\u6210", "finished")
    , NOT_FINISH("\u672a\u5b8c\u6210", "not_finish"), UNKNOWN("\u672a\u77e5", "");

    companion object {
        /**
         * The match is exact and case-sensitive: "finished" gives FINISHED, while "Finished" gives
         * UNKNOWN.
         */
        fun parse(value: String): MonthTestStatus {
            return MonthTestStatus.values().find { it.value == value } ?: UNKNOWN
        }
    }
}
