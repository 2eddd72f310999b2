/*
 * Recycler adapter for cards, where the view type of a row is its card type and each type gets its
 * own holder subclass, with a blank holder for unknown types. Type lookups use the first card of
 * that type. Listeners set on the adapter are handed to loading-capable holders when they are
 * created and, for the today-task card, wired to its inner task list. Each notifyDataChanged sorts
 * the cards by type, so list order follows type values rather than insertion order.
 */
package com.telrilio.parent.module.common

import android.view.View
import android.view.ViewGroup

import com.telrilio.parent.R
import com.telrilio.parent.module.common.bean.CardEntity
import com.melmemex.OnChildClickListener
import com.melmemex.OnItemClickListener
import com.melmemex.widget.BaseRecyclerAdapter

class CardAdapter : BaseRecyclerAdapter<CardEntity, BaseCardViewHolder>() {
    var onItemRetryClickListener: OnItemRetryClickListener? = null
    var onChildClickListener: OnChildClickListener? = null
    override fun onViewHolderCreate(parent: ViewGroup, viewType: Int): BaseCardViewHolder {
        val holder = when (viewType) {
            CardType.USER_INFO -> {  //用户信息卡片
                UserInfoViewHolder(R.layout.item_card_userinfo, parent)
            }
            CardType.COURSE_PLAN -> {   //课程 学习计划
                CoursePlanViewHolder(R.layout.item_card_course_plan, parent)
            }
            CardType.TODAY_TASK -> {   //今日任务
                val todayTaskViewHolder = TodayTaskViewHolder(R.layout.item_card_today_task, parent)
                // Forwards inner task clicks as child clicks, with the outer card's adapter
                // position read at click time and the inner item's position.
                todayTaskViewHolder.taskAdapter.setOnItemClickListener(object : OnItemClickListener {
                    override fun onItemClick(group: ViewGroup?, view: View?, position: Int) {
                        onChildClickListener?.onChildClick(
                            parent,
                            view,
                            todayTaskViewHolder.adapterPosition,
                            position
                        )
                    }
                })
                todayTaskViewHolder
            }
            CardType.CHECK_IN -> {  //签到
                CheckInViewHolder(R.layout.item_card_check_in, parent)
            }
            CardType.MONTH_TEST -> {    //月测
                MonthTestCardViewHolder(parent)
            }
            CardType.PARENT_CLASS -> {    //家长课程信息
                ParentClassViewHolder(parent)
            }
            else -> {
                BaseCardViewHolder(View(parent.context))
            }
        }
        // The listener is copied at creation, so setting onItemRetryClickListener later does not
        // reach holders that already exist.
        if (holder is BaseLoadingCardViewHolder) {
            holder.onItemRetryClickListener = onItemRetryClickListener
        }
        return holder
    }

    fun getDataByType(cardType: Int) = data.firstOrNull { it.type == cardType }

    override fun getViewType(position: Int): Int {
        return getItem(position).type
    }

    fun updateByCardType(cardType: Int, cardEntity: CardEntity) {
        // indexOfFirst gives -1 when no card has this type, and the assignment then throws, so the
        // card must already be in data. No notify is issued here.
        val i = data.indexOfFirst { it.type == cardType }
        data[i] = cardEntity
    }

    override fun notifyDataChanged() {
        if (data.size > 1) {
            // Sorting reorders data in place, so positions held from before this call may point to
            // other cards afterwards.
            data.sortBy { it.type }
        }
        super.notifyDataChanged()
    }
}
