package com.telrilio.parent.module.study.bean

/**
 * One lesson of a class's course check-ins (lesson/task/list) or course reports
 * (lesson/task/listReport); status is a CourseCheckInStatus value.
 */
data class CourseCheckIn(
        val courseLessonId: Int,
        val courseLessonName: String?,
        val courseCoverUrl: String?,
        val status: String?,
        val star: Float,//获得的星星
        val buttonText: String?,
        val hasReport: Boolean//是否已有课程报告
)
