/*
 * Creates a CoursePlanViewHolder from the item_calender_course_plan layout for each CoursePlan
 * row; binding is left to the holder and the base adapter.
 */
package com.telrilio.parent.module.study

import android.view.ViewGroup
import com.telrilio.parent.R
import com.telrilio.parent.module.common.bean.CoursePlan
import com.melmemex.widget.BaseRecyclerAdapter

class CoursePlanAdapter: BaseRecyclerAdapter<CoursePlan, CoursePlanViewHolder>(){
    override fun onViewHolderCreate(parent: ViewGroup, viewType: Int): CoursePlanViewHolder {
        return CoursePlanViewHolder(R.layout.item_calender_course_plan, parent)
    }
}
