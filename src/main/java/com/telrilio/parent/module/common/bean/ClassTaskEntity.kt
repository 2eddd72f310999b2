package com.telrilio.parent.module.common.bean

import com.telrilio.parent.R
import com.telrilio.parent.module.common.TaskStepType
import com.telrilio.parent.module.study.bean.ClassTask
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.TaskStep

/**
 * Today's task of one class as the home card shows it: the class, its three steps (listen, watch,
 * claim coins) and the server's task. canChangeClass is true when the child has more than one class.
 */
data class ClassTaskEntity(
        val instClass: InstClass,
        val taskStepList: ArrayList<TaskStep>,
        val classTask: ClassTask,
        val canChangeClass: Boolean
) {
    companion object {

        /**
         * Each step is open once the one before it is done: listening always, watching after the
         * listen goal, claiming after both. Listening counts in minutes, e.g. 450 of 900 seconds is
         * 7/15 and 0.5.
         */
        fun from(classTask: ClassTask, size: Int): ClassTaskEntity {
            val stepList = arrayListOf<TaskStep>()
            // A goal of zero or less counts as done, which avoids a division by zero. Progress
            // past the goal is capped, e.g. 1200 of 900 seconds gives 1.
            val listenPercent = if (classTask.isListenCompleted || classTask.goalListenDuration <= 0) 1f
            else (classTask.listenDuration.toFloat() / classTask.goalListenDuration).coerceAtMost(1f)
            // The counts use whole minutes by integer division: 450 seconds shows as 7 and 59
            // seconds as 0. The percent still uses seconds.
            stepList.add(TaskStep(TaskStepType.RECORD, "课堂录音",
                    R.drawable.ic_task_record, R.drawable.ic_task_record,
                    (classTask.listenDuration / 60).toLong(), (classTask.goalListenDuration / 60).toLong(), "分钟",
                    true, listenPercent))
            val watchPercent = if (classTask.isWatchCompleted || classTask.goalWatchedCount <= 0) 1f
            else (classTask.watchedCount.toFloat() / classTask.goalWatchedCount).coerceAtMost(1f)
            stepList.add(TaskStep(TaskStepType.VIDEO, "原版动画",
                    R.drawable.ic_task_video, R.drawable.ic_task_video,
                    classTask.watchedCount.toLong(), classTask.goalWatchedCount.toLong(), "个",
                    classTask.isListenCompleted, watchPercent))
            // The current and goal values are both the coin count. Progress is all or nothing, set
            // only by whether the gift was received.
            stepList.add(TaskStep(TaskStepType.COIN, "领取积分",
                    R.drawable.ic_task_coin, R.drawable.ic_task_coin,
                    classTask.coinQuantity.toLong(), classTask.coinQuantity.toLong(), "金币",
                    classTask.isListenCompleted && classTask.isWatchCompleted,
                    if (classTask.isReceivedGift) 1f else 0f,
                    false))
            // The class is rebuilt from the task's own fields, so phase and its time span stay at
            // 0.
            return ClassTaskEntity(
                    InstClass(classTask.classId, classTask.className, classTask.courseName),
                    stepList,
                    classTask,
                    size > 1)
        }
    }
}
