package com.telrilio.parent.event

/*任务总结更新
 *@param instClassLessonId 课次id
 *@param afterReceivedCoin 是否在领取金币之后
 */
class TaskSummaryUpdateEvent(val instClassLessonId: Int = -1, val afterReceivedCoin: Boolean = false)
