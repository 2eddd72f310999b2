/*
 * Records a choice answer: the topic id and whether it was correct.
 */
package com.telrilio.parent.module.question.bean

import com.telrilio.parent.module.question.AnswerType

class ChoiceResult(courseLessonTopicId: Int, correctFlag: Boolean):AnswerResult(AnswerType.CHOICE,courseLessonTopicId, correctFlag)
