/*
 * Lists TaskStep items in a recycler view, creating a TaskViewHolder from item_task for every view
 * type.
 */
package com.telrilio.parent.module.study

import android.view.ViewGroup
import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.TaskStep
import com.melmemex.widget.BaseRecyclerAdapter

class TaskAdapter: BaseRecyclerAdapter<TaskStep, TaskViewHolder>(){
    override fun onViewHolderCreate(parent: ViewGroup, viewType: Int): TaskViewHolder {
        return TaskViewHolder(R.layout.item_task, parent)
    }
}
