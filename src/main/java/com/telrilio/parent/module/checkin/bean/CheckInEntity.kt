/*
 * Carries one lesson's ids, course display text and an optional list of video resources; every
 * text and list field may be null.
 */
package com.telrilio.parent.module.checkin.bean

import com.telrilio.parent.module.media.bean.ResourceVideoEntity

import java.util.ArrayList

data class CheckInEntity(val courseLessonId: Int,
                         val courseId: Int,
                         val courseName: String?,
                         val courseCoverUrl: String?,
                         val courseLessonName: String?,
                         val cooperationVideoList: ArrayList<ResourceVideoEntity>?)
