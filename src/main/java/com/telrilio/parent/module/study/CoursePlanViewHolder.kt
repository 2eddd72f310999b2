/*
 * Binds one CoursePlan into a list row. init looks up the row's views once and builds a clock-time
 * formatter. bind then fills those views for each item, so it must only run after init. The row
 * shows a rounded cover image, the lesson name with an optional type suffix, the classroom with
 * start and end times, and the teacher names, hiding the teacher line when there are none.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.telrilio.parent.R
import com.telrilio.parent.module.common.bean.CoursePlan
import com.telrilio.parent.utils.loadRound
import com.melmemex.utils.switchVisible
import com.melmemex.widget.BaseViewHolder
import java.text.SimpleDateFormat
import java.util.Locale

class CoursePlanViewHolder(resId: Int, parent: ViewGroup?) : BaseViewHolder<CoursePlan>(resId, parent) {

    private lateinit var tv_class_place_and_time: TextView
    private lateinit var tv_class_teacher: TextView
    private lateinit var tv_class_name: TextView
    private lateinit var tv_course_name: TextView
    private lateinit var iv_course_cover: ImageView
    /**
     * Built once in init with a 24-hour "HH:mm" pattern and the default locale, then reused by
     * every bind.
     */
    private lateinit var timeFormat: SimpleDateFormat
    override fun init(context: Context?) {
        super.init(context)
        tv_class_place_and_time = itemView.findViewById(R.id.tv_class_place_and_time)
        tv_class_teacher = itemView.findViewById(R.id.tv_class_teacher)
        tv_class_name = itemView.findViewById(R.id.tv_class_name)
        tv_course_name = itemView.findViewById(R.id.tv_course_name)
        iv_course_cover = itemView.findViewById(R.id.iv_course_cover)
        timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    }

    override fun bind(coursePlan: CoursePlan, position: Int) {
        super.bind(coursePlan, position)
        iv_course_cover.loadRound(coursePlan.courseCoverUrl, null, R.dimen.corner_card)
        val formalLessonTypeText = coursePlan.formalLessonTypeText
        // A type text is appended after a dash only when it is non-empty: "Unit 3" with "Trial"
        // gives "Unit 3-Trial", while "Unit 3" with null or "" stays "Unit 3".
        tv_class_name.text = "${coursePlan.courseLessonName}${if (formalLessonTypeText.isNullOrEmpty()) "" else "-$formalLessonTypeText"}"
        tv_course_name.text = coursePlan.courseName
        // start and end times are in seconds
        tv_class_place_and_time.text = "${coursePlan.classroomName} ${timeFormat.format(coursePlan.startTime * 1000)}-${timeFormat.format(coursePlan.endTime * 1000)}"
        val foreignTeacher = coursePlan.foreignTeacher
        val chineseTeacher = coursePlan.chineseTeacher
        // The foreign teacher is added before the Chinese teacher, so that order fixes the order
        // of the joined text.
        val list = arrayListOf<String?>()
        if (!foreignTeacher.isNullOrEmpty()) list += foreignTeacher
        if (!chineseTeacher.isNullOrEmpty()) list += chineseTeacher
        // "Tom" and "Li" give "Tom+Li", a single name gives no plus, and no names give an empty
        // string.
        val teacher = TextUtils.join("+", list)
        tv_class_teacher.text = teacher
        // The teacher line is hidden when the joined text is empty, so an empty label is never
        // shown.
        tv_class_teacher.switchVisible(!teacher.isNullOrEmpty())
    }
}
