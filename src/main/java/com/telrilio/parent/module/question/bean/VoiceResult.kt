/*
 * Voice answer result: fixes AnswerType.VOICE and passes null as AnswerResult's third argument.
 */
package com.telrilio.parent.module.question.bean

import com.telrilio.parent.module.question.AnswerType

class VoiceResult(courseLessonTopicId: Int, score: Int, voiceRecordPath: String?) :
    AnswerResult(AnswerType.VOICE, courseLessonTopicId, null, score, voiceRecordPath)
