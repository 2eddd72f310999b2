/*
 * Lesson report for one student: score, star rating, topic and speaking counts, study duration,
 * three evaluation texts and highlight moments.
 */
package com.telrilio.parent.module.question.bean

data class CourseReport(
    val courseLessonId: Int,
    val courseLessonName: String?,
    val instStudentRealName: String?,
    val instStudentAvatarUrl: String?,
    val score: Int,
    val star: Float,
    val topicCount: Int,
    val speakCount: Int,
    val studyDuration: Int,
    val knowledge: String?,
    val thinking: String?,
    val moralEducation: String?,
    val wonderfulMomentList: List<WonderfulMoment>?
)
