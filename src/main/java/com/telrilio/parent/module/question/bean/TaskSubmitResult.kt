/*
 * Submit outcome: first-completion flag and awarded coin count, both possibly null.
 */
package com.telrilio.parent.module.question.bean

data class TaskSubmitResult(
    //是否第一次完成
    val completedFlag: Boolean?,

    //奖励云币数量
    val coinQuantity: Int?

)
