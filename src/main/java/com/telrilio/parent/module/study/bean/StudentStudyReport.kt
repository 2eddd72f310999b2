package com.telrilio.parent.module.study.bean

import com.google.gson.annotations.SerializedName

/**
 * Gson fills this report from JSON by property name, except topicList, which is read from the
 * "subjectList" key, so renaming it needs the annotation kept.
 */
data class StudentStudyReport(
    val instLogoUrl: String,
    val instStudentId: Int, //Student ID
    var gender: String?, //Gender
    val avatarUrl: String?, //avatar
    val realName: String?, //real name
    val englishName: String?, //English name
    val studyDuration: Long, //Learning time
    val studyDays: Int, //Number of study days
    val topicCount: Int, //Number of topics learned
    val speakCount: Int, //speaking times
    val weChatQrCodeUrl: String?,
    @SerializedName("subjectList")
    val topicList: ArrayList<String>?
)
