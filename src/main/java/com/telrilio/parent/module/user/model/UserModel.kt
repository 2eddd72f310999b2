/*
 * Wraps UserApi so callers pass plain Kotlin values instead of request bodies. Each wrapper builds
 * a JSON body with JsonBody.Builder, calls the matching endpoint, then passes the stream through
 * RxSchedulerHelper.io_main(). The service is created once from the shared HttpClient instance and
 * reused by all calls.
 */
package com.telrilio.parent.module.user.model

import com.telrilio.parent.http.HttpClient
import com.telrilio.parent.module.user.Gender
import com.telrilio.parent.module.user.GradeType
import com.telrilio.parent.module.user.bean.Child
import com.telrilio.parent.module.user.bean.UserEntity
import com.melmemex.http.HttpResult
import com.melmemex.http.JsonBody
import com.melmemex.http.transformer.RxSchedulerHelper
import io.reactivex.Observable

object UserModel {

    /**
     * Built once, on first access to UserModel, and shared by every method below.
     */
    val userApi: UserApi = HttpClient.getInstance().createService(UserApi::class.java)

    /**
     * latestSelectChild is sent as instStudentId, so the login can carry the child chosen earlier;
     * it defaults to null when there is none.
     */
    fun login(phone: String, code: String?, latestSelectChild: Int? = null):
            Observable<HttpResult<UserEntity>> {
        return userApi.login(JsonBody.Builder()
                .add("mobile", phone)
                .add("captcha", code)
                .add("instStudentId", latestSelectChild)
                .build())
                .compose(RxSchedulerHelper.io_main())
    }

    /**
     * Every argument defaults to null, so a caller can name only the fields it changes. Gender and
     * grade go out as their value property, not the enum itself, and birthday goes out under the
     * key birthdaySec.
     */
    fun modifyUserProfile(realName: String? = null, englishName: String? = null,
                          birthday: Long? = null, gender: Gender? = null,
                          gradeType: GradeType? = null, avatar: String? = null): Observable<HttpResult<Any>> {
        return userApi.modifyUserProfile(JsonBody.Builder()
                .add("realName", realName)
                .add("englishName", englishName)
                .add("birthdaySec", birthday)
                .add("gender", gender?.value)
                .add("grade", gradeType?.value)
                .add("avatar", avatar)
                .build())
                .compose(RxSchedulerHelper.io_main())
    }

    /**
     * Only the phone number goes into the body, under the same mobile key that login uses.
     */
    fun sendCode(phone: String, loginType: Int):
            Observable<HttpResult<Any>> {
        return userApi.sendCode(JsonBody.Builder()
                .add("mobile", phone)
                .build())
                .compose(RxSchedulerHelper.io_main())
    }

    fun getChildrenList(): Observable<HttpResult<ArrayList<Child>>> {
        return userApi.getChildrenList()
                .compose(RxSchedulerHelper.io_main())
    }

    /**
     * The server may answer with a null UserEntity, which is why the result type is nullable.
     */
    fun selectChild(childId: Int): Observable<HttpResult<UserEntity?>> {
        return userApi.selectChild(JsonBody.Builder()
                .add("instStudentId", childId)
                .build())
                .compose(RxSchedulerHelper.io_main())
    }
}
