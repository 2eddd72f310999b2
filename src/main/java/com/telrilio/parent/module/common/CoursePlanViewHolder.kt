/*
 * Fills a course-plan card with a rounded cover image, the lesson name with an optional type
 * suffix, the course name, the date, and a start-to-end time range. `init` looks up the views and
 * builds both formatters; `bind` reads these `lateinit` fields, so it must come after `init`. If
 * `coursePlan` is null, `bind` leaves the views unchanged.
 */
package com.telrilio.parent.module.common

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.telrilio.parent.R
import com.telrilio.parent.module.common.bean.CardEntity
import com.telrilio.parent.utils.loadRound

import java.text.SimpleDateFormat
import java.util.Locale

class CoursePlanViewHolder(@LayoutRes resId: Int, parent: ViewGroup) :BaseCardViewHolder(resId, parent) {
    private lateinit var iv_course_cover: ImageView
    private lateinit var tv_course_name: TextView
    private lateinit var tv_class_name: TextView
    private lateinit var tv_class_date: TextView
    private lateinit var tv_class_time: TextView
    override fun init(context: Context?) {
        super.init(context)
        tv_class_date = itemView.findViewById(R.id.tv_class_date)
        tv_class_time = itemView.findViewById(R.id.tv_class_time)
        tv_class_name = itemView.findViewById(R.id.tv_class_name)
        tv_course_name = itemView.findViewById(R.id.tv_course_name)
        iv_course_cover = itemView.findViewById(R.id.iv_course_cover)
        // This pattern gives month, day and the weekday name, in the device's default locale.
        dateFormat = SimpleDateFormat("MM月dd日 E",Locale.getDefault())
        timeFormat = SimpleDateFormat("HH:mm",Locale.getDefault())
    }

    private lateinit var dateFormat : SimpleDateFormat
    private lateinit var  timeFormat : SimpleDateFormat


    override fun bind(item: CardEntity, position: Int) {
        super.bind(item, position)
        val entity = item.coursePlan
        if (entity != null) {
                iv_course_cover.loadRound(  entity.courseCoverUrl,null,  R.dimen.corner_card)
                // The suffix is added only when the type text is non-empty: lesson "L1" with type
                // "Trial" shows "L1-Trial", while a null or empty type shows just "L1".
                tv_class_name.text =   entity.courseLessonName + "${if (entity.formalLessonTypeText.isNullOrEmpty()) "" else  "-${entity.formalLessonTypeText}"}"
                tv_course_name.text = entity.courseName
                // The times are in seconds; multiplying by `1000L` makes the result a Long in
                // milliseconds, so it cannot overflow Int arithmetic.
                tv_class_date.text =  dateFormat.format(entity.startTime * 1000L)
                // Start and end are each formatted as 24-hour `HH:mm` and joined with a dash, for
                // example "09:00-10:30".
                tv_class_time.text = timeFormat.format(entity.startTime * 1000L) + '-' + timeFormat.format(entity.endTime * 1000L)
        }
    }
}
