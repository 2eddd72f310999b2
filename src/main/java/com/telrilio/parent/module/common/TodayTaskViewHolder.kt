package com.telrilio.parent.module.common

import android.content.Context
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.telrilio.parent.R
import com.telrilio.parent.module.common.bean.CardEntity
import com.telrilio.parent.module.study.TaskAdapter
import com.telrilio.parent.module.study.TodayPlanDivider

/**
 * Today's task card: the steps of the selected class in a horizontal list joined by
 * TodayPlanDivider, and the class switch in the title when the child has several classes.
 */
class TodayTaskViewHolder(@LayoutRes resId: Int, parent: ViewGroup) : BaseLoadingCardViewHolder(resId, parent) {

    // Set in init, which runs from the base constructor, so they carry no initialisers.
    lateinit var list_today_task: RecyclerView
    lateinit var taskAdapter: TaskAdapter
    private lateinit var todayPlanDivider: TodayPlanDivider

    override fun init(context: Context?) {
        super.init(context)
        list_today_task = itemView.findViewById(R.id.list_today_task)
        taskAdapter = TaskAdapter()
        todayPlanDivider = TodayPlanDivider(itemView.context)
        // The divider is added once here. Adding it on each bind would stack a new divider each
        // time.
        list_today_task.addItemDecoration(todayPlanDivider)
        list_today_task.adapter = taskAdapter
    }

    override fun onComplete(item: CardEntity, position: Int) {
        super.onComplete(item, position)
        val classTaskEntity = item.todayTaskEntity?.selectClassTaskEntity
        // The title gets a class name only when the class can be switched. A single class or a
        // missing task passes null.
        updateClassName(if (classTaskEntity?.canChangeClass == true) classTaskEntity.instClass.name else null)
        // The divider and the adapter get the same step list, so the joins match the drawn steps.
        // With no task, both get null.
        todayPlanDivider.taskStepList = classTaskEntity?.taskStepList
        taskAdapter.data = classTaskEntity?.taskStepList
        taskAdapter.notifyDataChanged()
    }
}
