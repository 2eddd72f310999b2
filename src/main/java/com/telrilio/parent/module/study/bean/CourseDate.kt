package com.telrilio.parent.module.study.bean

/**
 * The days of a month that have lessons, each as "yyyy-MM-dd".
 */
data class CourseDate(
        val dateList: List<String>?
)
