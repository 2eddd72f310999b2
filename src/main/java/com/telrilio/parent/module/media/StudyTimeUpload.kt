/*
 * Sends one study-time record through StudyModel and, on success, posts a StudyTimeUpdateEvent on
 * the default EventBus so subscribers can refresh; failures go only to BaseSubscriber's own
 * handling.
 */
package com.telrilio.parent.module.media

import com.telrilio.parent.event.StudyTimeUpdateEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.study.model.StudyModel

import org.greenrobot.eventbus.EventBus

fun submitStudyTime(classId: Int, courseLessonId: Int, formalLessonType: String,
                    courseMaterialId: Int?=null, timesSecond: Int) {
    StudyModel.submitStudyTime(classId, courseLessonId, formalLessonType,
            courseMaterialId, timesSecond)
            .subscribe(object : BaseSubscriber<Any>() {
                override fun onSuccess(t: Any?) {
                    // The event carries no data, so listeners must reload study time themselves.
                    EventBus.getDefault().post(StudyTimeUpdateEvent())
                }

                override fun onFail(throwable: Throwable) {
                    super.onFail(throwable)
                }
            })

}
