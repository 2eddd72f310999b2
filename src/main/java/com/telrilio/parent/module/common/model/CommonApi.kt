/*
 * Declares Retrofit GET endpoints that return RxJava Observables of HttpResult: one gets the
 * latest AppVersion and one gets an upload token.
 */
package com.telrilio.parent.module.common.model

import com.telrilio.parent.module.common.bean.AppVersion
import com.telrilio.parent.module.common.bean.QiniuToken
import com.melmemex.http.HttpResult

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface CommonApi {
    @GET("app/version/getLatest")
    fun getAppVertion(): Observable<HttpResult<AppVersion>>

    /**
     * uploadType and fileName go out as the query parameters category and fullName.
     */
    @GET("file/qiniu/getAuth")
    fun getQiNiuToken(@Query("category")  uploadType: String,@Query("fullName") fileName: String):
            Observable<HttpResult<QiniuToken>>

}
