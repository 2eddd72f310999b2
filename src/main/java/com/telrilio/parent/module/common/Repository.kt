/*
 * Holds one service per API interface, each made by the shared HttpClient's createService, so
 * screens reuse these instances rather than building their own.
 */
package com.telrilio.parent.module.common

import com.telrilio.parent.http.HttpClient
import com.telrilio.parent.module.checkin.model.CheckInApi
import com.telrilio.parent.module.common.model.CommonApi
import com.telrilio.parent.module.study.model.StudyApi
import com.telrilio.parent.module.user.model.UserApi

/**
 * The Retrofit services shared by the screens, built once on first use.
 */
object Repository {

    /**
     * The four fields of an object are set together on its first access, so reading any one
     * service also builds the other three.
     */
    val studyApi: StudyApi = HttpClient.getInstance().createService(StudyApi::class.java)

    val userApi: UserApi = HttpClient.getInstance().createService(UserApi::class.java)

    val checkInApi: CheckInApi = HttpClient.getInstance().createService(CheckInApi::class.java)

    val commonApi: CommonApi = HttpClient.getInstance().createService(CommonApi::class.java)
}
