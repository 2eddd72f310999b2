/*
 * Lists lessons, and each row carries a nested task list. A tap inside a nested list is forwarded
 * to onChildClickListener with the lesson's position and the tapped task's position.
 */
package com.telrilio.parent.module.study

import android.view.View
import android.view.ViewGroup
import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.LessTaskEntity
import com.melmemex.OnChildClickListener
import com.melmemex.widget.BaseRecyclerAdapter

class LessonAdapter : BaseRecyclerAdapter<LessTaskEntity, LessonViewHolder>() {
    var onChildClickListener: OnChildClickListener? = null
    override fun onViewHolderCreate(parent: ViewGroup?, viewType: Int): LessonViewHolder {
        val lessonViewHolder = LessonViewHolder(R.layout.item_lesson, parent)
        // The holder's adapterPosition is read when the click happens and passed through
        // getRealPosition, so it reflects the row's position at that time.
        lessonViewHolder.taskListAdapter.setOnItemClickListener { group: ViewGroup?, view: View?, position: Int ->
            onChildClickListener?.onChildClick(parent, view, getRealPosition(lessonViewHolder.adapterPosition), position)
        }
        return lessonViewHolder
    }
}
