/*
 * Wraps QuestionApi calls so callers get Observables already switched by
 * RxSchedulerHelper.io_main. Fetching takes only a lesson id; uploading builds one JSON body from
 * the class id, lesson id and answer list and sends it to the completed or the quit endpoint
 * depending on hasFinished.
 */
package com.telrilio.parent.module.question.model

import android.util.Log

import com.blankj.utilcode.util.GsonUtils
import com.telrilio.parent.http.HttpClient
import com.telrilio.parent.module.question.bean.AnswerResult
import com.telrilio.parent.module.question.bean.QuestionEntity
import com.telrilio.parent.module.question.bean.TaskSubmitResult
import com.telrilio.parent.utils.log.LogUtil
import com.melmemex.http.HttpResult
import com.melmemex.http.JsonBody
import com.melmemex.http.transformer.RxSchedulerHelper

import io.reactivex.Observable

object QuestionModel {

    /**
     * Built once when the object is first used and shared by every call.
     */
    val questionApi: QuestionApi = HttpClient.getInstance().createService(QuestionApi::class.java)

    fun getQuestionByCourseLessonId(courseLessonId: Int)
            : Observable<HttpResult<QuestionEntity>> {
        return questionApi
                .getQuestionByCourseLessonId(courseLessonId)
                .compose(RxSchedulerHelper.io_main())
    }

    fun uploadAnswers(instClassId: Int, courseLessonId: Int, answerResults: List<AnswerResult>, hasFinished: Boolean = true)
            : Observable<HttpResult<TaskSubmitResult>> {
        val map = hashMapOf<String, Any>()
        map["instClassId"] = instClassId
        map["courseLessonId"] = courseLessonId
        // Gson serializes the AnswerResult list under this key as a JSON array.
        map["topicRecordList"] = answerResults
        Log.d("WQF", "upload hasFinished=" + hasFinished)
        val tag = if (hasFinished) {
            "complete"
        } else {
            "quit"
        }
        LogUtil.d("uploadAnswers api=$tag")
        // The default true sends to lesson/task/completed; passing false sends the same body to
        // lesson/task/quit.
        return if (hasFinished) {
            questionApi.uploadComplete(JsonBody(GsonUtils.toJson(map)))
        } else {
            questionApi.uploadUnComplete(JsonBody(GsonUtils.toJson(map)))
        }.compose(RxSchedulerHelper.io_main())
    }


}
