/*
 * Shows the task list as one tab per task type other than UNKNOWN, opening on the tab matching the
 * type passed in the launch intent. The companion start method stores the type as its int value
 * under "taskType". onCreate fills taskTypeList, calls super.onCreate, then turns that int back
 * into a tab index through TaskType.parse.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.Tab
import com.telrilio.parent.module.study.bean.TabItem
import java.util.ArrayList

class TaskListActivity : BaseTabActivity() {

    /**
     * Filled from TaskType.values() in declaration order, so tab index i matches entry i here;
     * onCreate depends on this when it maps a type to a tab index.
     */
    var taskTypeList = listOf<TaskType>()

    override fun initTab(): ArrayList<TabItem> {
        val tabList = arrayListOf<TabItem>()
        // Tabs are added in list order, each titled with its type's title and paired with that
        // type's fragment.
        taskTypeList.forEach { type ->
            val fragment = when (type) {
                TaskType.TODAY_TASK -> TodayTaskFragment()
                TaskType.COURSE_CHECK_IN -> CourseCheckInFragment()
                TaskType.MONTH_TEST -> MonthTestFragment()
                else -> androidx.fragment.app.Fragment()
            }
            tabList.add(TabItem(Tab(type.title), fragment))

        }
        return tabList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be filled before super.onCreate, which builds the tabs through initTab;
        // filling it later would leave no tabs.
        taskTypeList = TaskType.values().filter { it != TaskType.UNKNOWN }
        super.onCreate(savedInstanceState)
        setCenterTitle("我的任务")
        // A missing extra reads as -1, which parse turns into UNKNOWN; UNKNOWN is filtered out of
        // the list, so indexOf returns -1 and the first tab is shown. Example: taskType 3 parses
        // to MONTH_TEST, which is at index 2.
        val type = TaskType.parse(intent.getIntExtra("taskType", -1))
        val indexOfType = taskTypeList.indexOf(type)
        updateCurrentItem(if (indexOfType >= 0) indexOfType else 0)
    }

    companion object {

        fun start(context: Context, taskType: TaskType, classList: ArrayList<InstClass>?, instClassId: Int?) {
            val intent = Intent(context, TaskListActivity::class.java)
            intent.putParcelableArrayListExtra("class_list", classList)
            intent.putExtra("classId", instClassId)
            // Only the int value is stored, which is the form onCreate reads back with getIntExtra
            // and parse.
            intent.putExtra("taskType", taskType.value)
            context.startActivity(intent)

        }
    }
}
