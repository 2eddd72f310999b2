/*
 * Turns check-in domain objects into CheckInApi calls. The content query and the submit path
 * choose phase data the same way. When the month test is the current task, the phase and its start
 * and end come from the class; otherwise they come from the month test. The doCheckIn overloads
 * chain from a CheckInTask down to flat fields. Only the submit result is composed with
 * RxSchedulerHelper.io_main(); the content query returns the raw Observable.
 */
package com.telrilio.parent.module.checkin.model

import com.telrilio.parent.module.checkin.bean.CheckInEntity
import com.telrilio.parent.module.checkin.bean.CheckInResult
import com.telrilio.parent.module.checkin.bean.CheckInTask
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.common.bean.FileInfo
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.MonthTest
import com.melmemex.http.HttpResult
import com.melmemex.http.JsonBody
import com.melmemex.http.transformer.RxSchedulerHelper

import io.reactivex.Observable

object CheckInModel {

    /**
     * instClass.id is sent in both branches; only the phase and window switch. If isCurrentTask is
     * true, instClass.phase and its start and end are sent; if false, the month test's three
     * values are sent.
     */
    fun getCheckInData(instClass: InstClass, monthTest: MonthTest): Observable<HttpResult<ArrayList<CheckInEntity>>> {
        return Repository.checkInApi.getCheckInData(
            instClass.id,
            if (monthTest.isCurrentTask) instClass.phase else monthTest.phase,
            if (monthTest.isCurrentTask) instClass.gmtPhaseStartSec else monthTest.gmtPhaseStartSec,
            if (monthTest.isCurrentTask) instClass.gmtPhaseEndSec else monthTest.gmtPhaseEndSec
        )
    }

    /**
     * Unpacks the task's video entity, month test, class and two uploaded file infos, and passes
     * them positionally to the next overload.
     */
    fun doCheckIn(checkInTask: CheckInTask): Observable<HttpResult<CheckInResult>> {
        return doCheckIn(
            checkInTask.resourceVideoEntity,
            checkInTask.monthTest,
            checkInTask.instClass,
            checkInTask.recordFileInfo,
            checkInTask.outputFileInfo
        )
    }

    fun doCheckIn(
        resourceVideoEntity: ResourceVideoEntity,
        monthTest: MonthTest?,
        instClass: InstClass?,
        recordUploadResult: FileInfo? = null,
        outputUploadResult: FileInfo? = null
    ): Observable<HttpResult<CheckInResult>> {
        // The class and lesson ids in the body come from the video entity; instClass is used only
        // for the phase fields.
        return doCheckIn(
            resourceVideoEntity.instClassId,
            resourceVideoEntity.courseLessonId,
            resourceVideoEntity.courseMaterialId,
            resourceVideoEntity.videoKey,
            recordUploadResult,
            outputUploadResult,
            instClass,
            monthTest
        )
    }

    /**
     * The defaulted upload results sit before the required instClass and monthTest, so a caller
     * who skips the defaults must pass those two by name.
     */
    fun doCheckIn(
        instClassId: Int?,
        courseLessonId: Int?,
        courseMaterialId: Int,
        originalVideoKey: String?,
        recordUploadResult: FileInfo? = null,
        outputUploadResult: FileInfo? = null,
        instClass: InstClass?,
        monthTest: MonthTest?
    ): Observable<HttpResult<CheckInResult>> {
        // With a null monthTest, the isCurrentTask check is false and the phase fields fall back
        // to monthTest's values, which are null. A current task with a null instClass also yields
        // nulls. Missing uploads pass null file keys to the builder.
        return Repository.checkInApi.doCheckIn(
            JsonBody.Builder()
                .add(
                    "instClassId",
                    instClassId
                )
                .add(
                    "phase",
                    if (monthTest?.isCurrentTask == true) instClass?.phase else monthTest?.phase
                )
                .add(
                    "gmtPhaseStartSec",
                    if (monthTest?.isCurrentTask == true) instClass?.gmtPhaseStartSec else monthTest?.gmtPhaseStartSec
                )
                .add(
                    "gmtPhaseEndSec",
                    if (monthTest?.isCurrentTask == true) instClass?.gmtPhaseEndSec else monthTest?.gmtPhaseEndSec
                )
                .add("courseLessonId", courseLessonId)
                .add("courseMaterialId", courseMaterialId)
                .add("originalVideoKey", originalVideoKey)
                .add("recordedVideoKey", recordUploadResult?.fileKey)
                .add("synthesizedVideoKey", outputUploadResult?.fileKey)
                .build()
        )
            .compose(RxSchedulerHelper.io_main())
    }
}
