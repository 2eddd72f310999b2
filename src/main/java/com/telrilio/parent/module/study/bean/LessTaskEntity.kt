package com.telrilio.parent.module.study.bean

/**
 * A lesson of the daily task list with its listen and watch steps, in that order.
 */
data class LessTaskEntity(
        val lessonTask: LessonTask,
        val taskStepList: ArrayList<LessonTaskStep>
)
