/*
 * Holds one studied lesson: the course and lesson it belongs to, the lesson type and its display
 * text, the study duration, the courseware audio, and optional lesson video and class record
 * lists.
 */
package com.telrilio.parent.module.media.bean

data class MediaStudyEntity(val courseId: Int, val courseName: String, val courseCoverUrl: String,
                            val courseLessonId: Int, val courseLessonName: String,
                            val formalLessonType: String, val formalLessonTypeText: String, val studyDuration: Int,
                            val coursewareAudio: ResourceAudioEntity, val courseLessonVideoList: List<ResourceVideoEntity>?,
                            val instClassLessonAudioList: List<StudentClassRecord>?)
