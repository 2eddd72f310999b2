package com.telrilio.parent.module.study

enum class TaskType(val title: String, val value: Int) {
    TODAY_TASK("每日任务", 1),
    COURSE_CHECK_IN("课程打卡", 2),
    MONTH_TEST("阶段测试", 3),
    UNKNOWN("未知", 0);

    companion object {
        /**
         * A null or unmatched id yields UNKNOWN rather than failing; the first value match in
         * declaration order wins.
         */
        fun parse(id: Int?): TaskType {
            values().forEach {
                if (id != null && it.value == id) {
                    return it
                }
            }
            return UNKNOWN
        }
    }
}
