/*
 * Sums up today's class tasks with total and completed counts, plus a ClassTask list that may be
 * null.
 */
package com.telrilio.parent.module.common.bean

import com.telrilio.parent.module.study.bean.ClassTask

data class TodayTask(
        val totalTaskCount: Int,//总共课程数
        val completedTaskCount: Int,//完成课程数
        val instClassTaskList: ArrayList<ClassTask>?
)
