package com.telrilio.parent.http

import com.telrilio.parent.common.MyApp
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * One Retrofit for the whole process, bound to the API address MyApp resolved at start-up; a
 * changed environment takes effect after the app is relaunched.
 */
class HttpClient private constructor() {

    private val retrofit: Retrofit

    init {
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain -> BasicParamsInterceptor(MyApp.getInstance()).intercept(chain) }
            .build()
        retrofit = Retrofit.Builder()
            .baseUrl(MyApp.getInstance().mApiUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    fun <T> createService(service: Class<T>): T = retrofit.create(service)

    companion object {
        @Volatile
        private var instance: HttpClient? = null

        @JvmStatic
        fun getInstance(): HttpClient =
            instance ?: synchronized(this) { instance ?: HttpClient().also { instance = it } }
    }
}
