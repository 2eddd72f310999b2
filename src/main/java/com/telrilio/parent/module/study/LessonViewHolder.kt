/*
 * Binds one lesson row: a title built from the lesson name and type text, and a nested
 * RecyclerView of the lesson's task steps. The nested adapter is created once in init and given
 * new data on each bind.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.LessTaskEntity
import com.melmemex.widget.BaseViewHolder

class LessonViewHolder(resId: Int, parent: ViewGroup?) : BaseViewHolder<LessTaskEntity>(resId, parent) {

    private lateinit var tv_lesson_title: TextView
    private lateinit var recyclerView: RecyclerView

    /**
     * Assigned in init; LessonAdapter attaches its click listener to it once the holder is
     * constructed.
     */
    lateinit var taskListAdapter: TaskListAdapter
    override fun init(context: Context?) {
        super.init(context)
        tv_lesson_title = itemView.findViewById(R.id.tv_lesson_title)
        recyclerView = itemView.findViewById(R.id.recyclerView)
        taskListAdapter = TaskListAdapter()
        recyclerView.adapter = taskListAdapter
    }


    override fun bind(item: LessTaskEntity, position: Int) {
        super.bind(item, position)
        val lessonTask = item.lessonTask
        val lessonTypeText = lessonTask.lessonTypeText
        // The type is appended with a hyphen only when present, so "Unit 1" with "Review" shows
        // "Unit 1-Review", and with null or empty text shows "Unit 1".
        tv_lesson_title.text = "${lessonTask.name}${if (lessonTypeText.isNullOrEmpty()) "" else "-$lessonTypeText"}"
        // The new list only shows after notifyDataChanged, because the adapter is reused when this
        // holder binds another lesson.
        taskListAdapter.setData(item.taskStepList)
        taskListAdapter.notifyDataChanged()
    }

}
