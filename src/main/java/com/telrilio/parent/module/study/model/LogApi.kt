/*
 * Declares a Retrofit GET on aliyun/logger/getToken that returns an STS token bean wrapped in
 * HttpResult as an RxJava Observable.
 */
package com.telrilio.parent.module.study.model

import com.telrilio.parent.utils.log.AliYunLogSTSBean
import com.melmemex.http.HttpResult

import io.reactivex.Observable

import retrofit2.http.GET

interface LogApi {
    @GET("aliyun/logger/getToken")
    fun getAliYunStsToken(): Observable<HttpResult<AliYunLogSTSBean>>
}
