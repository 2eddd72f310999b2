/*
 * Declares Retrofit endpoints for a lesson's question tasks: fetching the question set by course
 * lesson id, fetching a report for a class and lesson, and posting answers. Each call returns an
 * RxJava Observable wrapping an HttpResult, so no request is made until a caller subscribes.
 */
package com.telrilio.parent.module.question.model

import com.telrilio.parent.module.question.bean.CourseReport
import com.telrilio.parent.module.question.bean.QuestionEntity
import com.telrilio.parent.module.question.bean.TaskSubmitResult
import com.melmemex.http.HttpResult

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface QuestionApi {

    /**
     * 获取课程课题列表
     */
    @GET("lesson/task/getByCourseLessonId")
    fun getQuestionByCourseLessonId(@Query("courseLessonId") courseLessonId: Int)
            : Observable<HttpResult<QuestionEntity>>

    /**
     * 获取回答报告
     */
    @GET("lesson/task/report")
    fun getReport(@Query("instClassId") classId: Int,
                  @Query("courseLessonId") courseLessonId: Int)
            : Observable<HttpResult<CourseReport>>

    /**
     * 上传完成答案
     */
    @POST("lesson/task/completed")
    fun uploadComplete(@Body requestBody: RequestBody)
            : Observable<HttpResult<TaskSubmitResult>>

    /**
     * 上传未完成答案
     */
    @POST("lesson/task/quit")
    fun uploadUnComplete(@Body requestBody: RequestBody)
            : Observable<HttpResult<TaskSubmitResult>>

}
