/*
 * Callbacks a question uses to report finished voice playback and to drive paging.
 */
package com.telrilio.parent.module.question

/**
 * Class: IQuestionBridge
 * Describe:题目和容器之间的接口
 */
interface IQuestionBridge {
    fun onVoiceFinish(voiceFilePath: String, courseLessonTopicId: Int)

    fun onPageStart()

    fun onPageNext(isUserAction: Boolean=false)

    fun onPagePre()
}
