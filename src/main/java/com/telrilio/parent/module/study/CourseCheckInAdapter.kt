/*
 * Binds CourseCheckIn items to rows, each a CourseCheckInViewHolder built from
 * item_course_check_in.
 */
package com.telrilio.parent.module.study

import android.view.ViewGroup

import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.CourseCheckIn
import com.melmemex.widget.BaseRecyclerAdapter

class CourseCheckInAdapter : BaseRecyclerAdapter<CourseCheckIn, CourseCheckInViewHolder>() {
    /**
     * viewType is ignored, so every row gets the same holder and layout.
     */
    override fun onViewHolderCreate(parent: ViewGroup, viewType: Int): CourseCheckInViewHolder {
        return CourseCheckInViewHolder(R.layout.item_course_check_in, parent)
    }

}
