/*
 * Declares the Retrofit endpoints for the parent user module: phone login and captcha sending,
 * logout, listing children, reading and selecting the current child, saving a student profile, and
 * marking the task guide done. Every method returns an RxJava Observable of HttpResult, and the
 * POST bodies arrive as ready-built RequestBody objects.
 */
package com.telrilio.parent.module.user.model

import com.telrilio.parent.module.user.bean.Child
import com.telrilio.parent.module.user.bean.UserEntity
import com.melmemex.http.HttpResult
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface UserApi {
//    Authentication
    @POST("user/login")
    fun login(@Body body: RequestBody): Observable<HttpResult<UserEntity>>

    /**
     * Logout and the task-guide call post no body; the server works out the user from the request
     * itself.
     */
    @POST("user/logout")
    fun logout(): Observable<HttpResult<Any>>

//    Children
    @GET("user/children")
    fun getChildrenList(): Observable<HttpResult<ArrayList<Child>>>

    /**
     * Unlike user/children, this returns only the one child currently selected.
     */
    @GET("user/child")
    fun getCurrentChildInfo(): Observable<HttpResult<Child>>

//    Login

    @POST("user/login/send/captcha")
    fun sendCode(@Body body: RequestBody): Observable<HttpResult<Any>>

//    Choose Child

    @POST("user/child/select")
    fun selectChild(@Body body: RequestBody): Observable<HttpResult<UserEntity?>>

//  Modify
    @POST("inst/student/save")
    fun modifyUserProfile(@Body body: RequestBody): Observable<HttpResult<Any>>

//  Task
    @POST("user/child/completedTaskGuide")
    fun uploadTodayTaskFinish(): Observable<HttpResult<Any>>
}
