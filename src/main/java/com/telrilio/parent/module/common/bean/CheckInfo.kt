package com.telrilio.parent.module.common.bean

/**
 * Today's course check-in (home/lessonTask); endTime is the deadline in seconds.
 */
data class CheckInfo(
        val instClassId: Int,
        val courseLessonId: Int,
        val endTime: Long,
        var needShowAnim: Boolean? = null // 是否需要展示动画
)
