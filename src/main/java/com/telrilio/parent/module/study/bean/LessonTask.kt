/*
 * Holds one lesson entry decoded by Gson, with the annotations mapping the server's courseLesson,
 * formalLessonType and studyStatus keys onto shorter properties such as id, name and status.
 */
package com.telrilio.parent.module.study.bean

import com.google.gson.annotations.SerializedName

/**
 * The two defaults apply only when this is built from Kotlin; Gson's reflective decoding skips
 * this constructor, so a missing key can leave them null.
 */
data class LessonTask(val instClassLessonId: Int,
                      @SerializedName("courseLessonId") val id: Int,
                      @SerializedName("courseLessonName") val name: String?,
                      @SerializedName("formalLessonType") val lessonType: String?,
                      @SerializedName("formalLessonTypeText") val lessonTypeText: String?,
                      @SerializedName("studyStatus") val status: String?,
                      @SerializedName("studyStatusText") val statusText: String?,
                      val listenTitle: String?,
                      val watchTitle: String?,
                      val goalListenDuration: Int? = 60,
                      var listenCompletedFlag: Boolean? = true)
