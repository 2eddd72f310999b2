/*
 * Gives the base adapter a TaskListViewHolder inflated from item_task_list for every view type, so
 * all rows bind LessonTaskStep items the same way.
 */
package com.telrilio.parent.module.study

import android.view.ViewGroup
import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.LessonTaskStep
import com.melmemex.widget.BaseRecyclerAdapter

class TaskListAdapter : BaseRecyclerAdapter<LessonTaskStep, TaskListViewHolder>() {
    override fun onViewHolderCreate(parent: ViewGroup, viewType: Int): TaskListViewHolder {
        return TaskListViewHolder(R.layout.item_task_list, parent)
    }
}
