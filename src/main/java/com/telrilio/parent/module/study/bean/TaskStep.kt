package com.telrilio.parent.module.study.bean

/**
 * isTodo and isFinished never both hold; with isPass false, both are false whatever percent is,
 * e.g. percent 0.5 or 1.0.
 */
data class TaskStep(
    val type: String, // 类型
    val name: String, // 名字
    val passDrawableRes: Int, // 进度图标 passed
    val notPassDrawableRes: Int, // 进度图标 notPassed
    val studyNum: Long, // 已经完成的
    val totalNum: Long, // 总共需要完成的
    val unit: String, // 单位
    val isPass: Boolean, // 是否已经完成了上一步
    val percent: Float, // 进度百分比
    val showProgressText: Boolean = true // 是否显示进度文本
) {
    /**
     * 是否是可以去完成
     */
    val isTodo: Boolean
        get() = isPass && percent < 1f

    /**
     * 是否已经完成了
     */
    val isFinished: Boolean
        get() = isPass && percent >= 1f
}
