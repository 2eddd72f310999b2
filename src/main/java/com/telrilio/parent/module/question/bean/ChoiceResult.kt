package com.telrilio.parent.module.question.bean

/**
 * A choice answer has no score or recording, so those stay at their defaults of 0 and null.
 */
class ChoiceResult(courseLessonTopicId: Int, correctFlag: Boolean):AnswerResult("choice",courseLessonTopicId, correctFlag)
