/*
 * Adds headers to each request passing through OkHttp: a token only when UserManager reports a
 * login, then the app code and version name and code, before the rebuilt request proceeds.
 */
package com.telrilio.parent.http

import android.content.Context

import com.telrilio.parent.common.MyApp
import com.telrilio.parent.common.UserManager
import com.melmemex.utils.AppUtils

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class BasicParamsInterceptor(
    val context: Context) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // When logged out, the request goes out with no token header at all.
        if (UserManager.isLogin(context)) {
            builder.header("token", UserManager.getToken(context))
        }
        builder.header("App-Code", "parent_android")
        builder.header("app-version", AppUtils.getVersionName(MyApp.getInstance()))
        builder.header("Version-Code", AppUtils.getVersionCode(MyApp.getInstance()).toString())

        return chain.proceed(builder.build())

    }
}
