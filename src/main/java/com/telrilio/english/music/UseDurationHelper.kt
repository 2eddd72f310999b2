/*
 * Tracks how long a task is used each day and adds that time to per-user preferences. start
 * records a begin time in the shared startTimeInfo. stop adds the time since then to a stored
 * total keyed by task id and end day, then moves the start up to the end, so the next stop counts
 * only new time. clear removes one day's total.
 */
package com.telrilio.english.music

import android.content.Context
import com.blankj.utilcode.util.SPUtils
import com.telrilio.parent.common.UserManager
import com.melmemex.utils.DataFormatUtil
import com.melmemex.utils.TimeUtils
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt

object UseDurationHelper {

    val TAG = "UseDurationHelper"
    var startTimeInfo: TimeInfo? = null

    val USEING_DURATION_KEY = "useing_duration_key"

    fun start(taskId: Int) {
        startTimeInfo = TimeInfo(taskId, System.currentTimeMillis())
    }

    fun getReal(time: Long): String = DataFormatUtil.format(time, "yyyy-MM-dd")

    /**
     * The task id and the yyyy-MM-dd day are joined with no separator between them, so each task
     * keeps one running total per day.
     */
    private fun getStudyDuratioNKey(timeInfo: TimeInfo) =
        USEING_DURATION_KEY + "_" + timeInfo.taskId + getReal(timeInfo.timeMillis)

    fun stop(
        context: Context,
        taskId: Int,
        from: String,
    ) {
        if (UserManager.getUserEntity(context) == null) {
            return
        }

        // 还没开始收集
        if ((startTimeInfo?.timeMillis ?: 0) <= 0) {
            return
        }

        var endTimeInfo = TimeInfo(taskId, System.currentTimeMillis())
        // 跨天时从当天零点开始计算
        if (!TimeUtils.isSameDay(startTimeInfo!!.timeMillis, endTimeInfo.timeMillis, TimeZone.getDefault()))
            run {
                val calendar = Calendar.getInstance().apply {
                    this.timeInMillis = endTimeInfo.timeMillis
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                startTimeInfo = TimeInfo(taskId, calendar.timeInMillis)
            }

        val duration = (endTimeInfo.timeMillis - startTimeInfo?.timeMillis!!)
        // 已经使用多少
        var userDuration = SPUtils.getInstance(getDurationKeyByUser(context))
            .getLong(getStudyDuratioNKey(endTimeInfo), 0) + duration

        SPUtils.getInstance(getDurationKeyByUser(context))
            .put(getStudyDuratioNKey(endTimeInfo), userDuration)

        // Moving the start up to the end means a later stop without a new start counts only the
        // time after this one, never the same span twice.
        startTimeInfo = TimeInfo(taskId, endTimeInfo.timeMillis)

        if (userDuration >= 1000 * 60)
            run {
                if (userDuration > 86400000) {
                    (86400000 / 1000.0).roundToInt()
                } else {
                    (userDuration / 1000.0).roundToInt()
                }
            }
    }

    fun clear(context: Context, endTimeInfo: TimeInfo) {
        SPUtils.getInstance(getDurationKeyByUser(context))
            .remove(getStudyDuratioNKey(endTimeInfo))
    }

    /**
     * 按用户区分存储的key
     * @param context Context
     * @return String
     */
    fun getDurationKeyByUser(context: Context): String {
        return "user_profile_${UserManager.getUserId(context)}"
    }
}
