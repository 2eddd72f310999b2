/*
 * Binds one course check-in row: the cover image, lesson name, star rating and a start button. The
 * button's label comes from the item, and its selected state follows the parsed status.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.CourseCheckIn
import com.telrilio.parent.utils.loadRound
import com.melmemex.widget.BaseViewHolder
import com.melmemex.widget.RatingView

class CourseCheckInViewHolder(resId: Int, parent: ViewGroup) : BaseViewHolder<CourseCheckIn>(resId, parent) {
    private lateinit var iv_course_cover: ImageView
    private lateinit var tv_class_name: TextView
    private lateinit var ratingBar: RatingView
    private lateinit var btn_start: TextView

    override fun init(context: Context?) {
        super.init(context)
        iv_course_cover = itemView.findViewById(R.id.iv_course_cover)
        tv_class_name = itemView.findViewById(R.id.tv_class_name)
        ratingBar = itemView.findViewById(R.id.ratingBar)
        btn_start = itemView.findViewById(R.id.btn_start)
        // Registers the button for child clicks, which the fragment's listener matches by its
        // btn_start id.
        addOnChildItemClickListener(btn_start)
    }

    override fun bind(item: CourseCheckIn, position: Int) {
        super.bind(item, position)
        iv_course_cover.loadRound(item.courseCoverUrl, null, R.dimen.corner_card)
        tv_class_name.text = item.courseLessonName
        ratingBar.setStar(item.star)
        btn_start.text = item.buttonText

        val status = CourseCheckInStatus.parse(item.status)
        // The button is selected for STUDY and REVIEW; the else branch clears it so that a reused
        // holder does not keep the state of a previous row.
        when (status) {
            CourseCheckInStatus.STUDY, CourseCheckInStatus.REVIEW -> btn_start.isSelected = true
            else -> btn_start.isSelected = false
        }
    }
}
