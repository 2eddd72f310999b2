/*
 * Wraps the three study upload calls. Each method builds a JSON body from its arguments with
 * JsonBody.Builder, posts it through the shared StudyApi service, and composes the io_main
 * transformer from RxSchedulerHelper before returning. The returned Observables are not subscribed
 * here, so nothing is uploaded until the caller subscribes.
 */
package com.telrilio.parent.module.study.model

import com.telrilio.parent.http.HttpClient
import com.melmemex.http.HttpResult
import com.melmemex.http.JsonBody
import com.melmemex.http.transformer.RxSchedulerHelper

import io.reactivex.Observable

object StudyModel {

    /**
     * Created once, on first use of the object, and shared by all callers. Calling it directly
     * skips the scheduler transformer that the wrapper methods add.
     */
    val studyApi = HttpClient.getInstance().createService(StudyApi::class.java)

    /**
     * courseMaterialId has a default but comes before studyDuration, so a caller that omits it
     * must pass studyDuration by name.
     */
    fun submitStudyTime(
            instClassId: Int,
            courseLessonId: Int,
            formalLessonType: String,
            courseMaterialId: Int? = null,
            studyDuration: Int): Observable<HttpResult<Any>> {

        val body = JsonBody.Builder()
                .add("instClassId", instClassId)
                .add("courseLessonId", courseLessonId)
                .add("formalLessonType", formalLessonType)
                .add("courseMaterialId", courseMaterialId)
                .add("studyDuration", studyDuration)
                .build()
        return studyApi.submitStudyTime(body).compose(RxSchedulerHelper.io_main())
    }

    /**
     * 上传音频/视频信息
     */
    fun submitVideoWatched(instClassId: Int, courseLessonId: Int, formalLessonType: String, courseMaterialId: Int): Observable<HttpResult<Any>> {
        val body = JsonBody.Builder()
                .add("instClassId", instClassId)
                .add("courseLessonId", courseLessonId)
                .add("formalLessonType", formalLessonType)
                .add("courseMaterialId", courseMaterialId)
                .build()
        return studyApi.submitVideoWatched(body).compose(RxSchedulerHelper.io_main())
    }

    /**
     * 上传完成情况
     */
    fun submitTodayTaskFinish(instClassId: Int): Observable<HttpResult<Any>> {
        val body = JsonBody.Builder()
                .add("instClassId", instClassId)
                .build()
        return studyApi.submitTodayTaskFinish(body).compose(RxSchedulerHelper.io_main())
    }

}
