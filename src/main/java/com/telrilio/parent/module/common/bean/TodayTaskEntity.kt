/*
 * Mutable holder for a TodayTask, its ClassTaskEntity list and the selected entry, all null at
 * first.
 */
package com.telrilio.parent.module.common.bean

data class TodayTaskEntity(
        var todayTask: TodayTask? = null,
        var classTaskEntityList: List<ClassTaskEntity>? = null,
        var selectClassTaskEntity: ClassTaskEntity? = null
)
