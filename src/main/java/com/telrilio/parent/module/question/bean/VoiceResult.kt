package com.telrilio.parent.module.question.bean

/**
 * Voice answers always use the "voice" type and pass null as the fourth argument.
 */
class VoiceResult(courseLessonTopicId: Int, score: Int, voiceRecordPath: String?) :
    AnswerResult("voice", courseLessonTopicId, null, score, voiceRecordPath)
