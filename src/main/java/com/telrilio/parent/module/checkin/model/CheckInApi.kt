/*
 * Declares the Retrofit endpoints for the check-in feature, each returning an RxJava Observable
 * wrapped in HttpResult. The class list supplies the class id and phase values that the content
 * query takes, and submission posts a prebuilt JSON body; CheckInModel builds these calls.
 */
package com.telrilio.parent.module.checkin.model

import com.telrilio.parent.module.checkin.bean.CheckInEntity
import com.telrilio.parent.module.checkin.bean.CheckInResult
import com.telrilio.parent.module.study.bean.InstClass
import com.melmemex.http.HttpResult

import io.reactivex.Observable

import java.util.ArrayList

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CheckInApi {
    /**
     * 班级列表
     */
    @GET("inst/class/listByPhaseTask")
    fun getCheckInClass(): Observable<HttpResult<ArrayList<InstClass>>>

    /**
     * 签到内容列表
     */
    @GET("phase/task/content")
    fun getCheckInData(
        @Query("instClassId") classId: Int,
        @Query("phase") phase: Int,
        @Query("gmtPhaseStartSec") gmtPhaseStartSec: Long,
        @Query("gmtPhaseEndSec") gmtPhaseEndSec: Long
    ): Observable<HttpResult<ArrayList<CheckInEntity>>>

    /**
     * 提交签到内容
     */
    @POST("inst/student/video/upload")
    fun doCheckIn(@Body body: RequestBody): Observable<HttpResult<CheckInResult>>
}
