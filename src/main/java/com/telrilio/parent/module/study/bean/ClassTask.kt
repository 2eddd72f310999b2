package com.telrilio.parent.module.study.bean

/**
 * Today's listen/watch task of one class (an entry of home/dailyTask). Durations are in seconds.
 */
data class ClassTask(
        val classId: Int,
        val className: String?,//班级名称
        val courseName: String?,
        val listenDuration: Int,//今日已听时长
        val goalListenDuration: Int,//目标听音时长
        val watchedCount: Int,//已观看视频数量
        val goalWatchedCount: Int,//目标观看视频数量
        val coinQuantity: Int,//可领取的金币
        val isListenCompleted: Boolean,
        val isWatchCompleted: Boolean,
        val isReceivedGift: Boolean//领取情况 true:已领取
)
