package com.telrilio.parent.module.common.bean

import com.telrilio.parent.module.study.bean.MonthTest
import com.telrilio.parent.module.user.bean.Child

/**
 * One card of the home list. type is the CardType that picks the holder; viewType is the card's
 * load state (2147483638 no data, 2147483639 error, 2147483640 loading, 2147483641 content), 0 until
 * a request sets it. Only the data field of the card's own type is filled.
 */
class CardEntity(
        val type: Int,
        val title: String? = null,
        val drawableResId: Int? = null
) {
    /**
     * 0 is outside the four load states. It marks a card whose request has not set a state yet.
     */
    var viewType: Int = 0
    var child: Child? = null
    var coursePlan: CoursePlan? = null
    var todayTaskEntity: TodayTaskEntity? = null
    var checkInfo: CheckInfo? = null
    var monthTest: MonthTest? = null
}
