package com.telrilio.parent.module.common

import android.content.Context
import android.view.ViewGroup

import com.telrilio.parent.R
import com.telrilio.parent.module.common.bean.CardEntity
import com.telrilio.parent.module.study.MonthTestViewHolder

/**
 * Phase test card: the month test row of the task list, bound in its index style, inside a titled
 * card. Its start button is a child click of the card.
 */
class MonthTestCardViewHolder(parent: ViewGroup) : BaseLoadingCardViewHolder(R.layout.item_month_test, parent, false) {

    private lateinit var monthTestViewHolder: MonthTestViewHolder

    override fun init(context: Context?) {
        super.init(context)
        // The row holder is built on this card's own item view, so its views, the start button
        // included, are the card's views.
        monthTestViewHolder = MonthTestViewHolder(itemView)
        // Replaces the row holder's own click registration, which has no listener here.
        addOnChildItemClickListener(monthTestViewHolder.btn_start)
    }

    override fun onComplete(item: CardEntity, position: Int) {
        super.onComplete(item, position)
        // With no month test the row is not bound again, so it keeps what it showed before. A
        // present test is always bound in the index style.
        item.monthTest?.let {
            monthTestViewHolder.bindData(it, isIndex = true)
        }
    }
}
