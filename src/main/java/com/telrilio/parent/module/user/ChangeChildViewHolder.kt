/*
 * Row holder for one child. init looks up the views once, and bind fills in the school and name
 * text and sets the row's selected state.
 */
package com.telrilio.parent.module.user

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.telrilio.parent.R
import com.telrilio.parent.module.user.bean.Child
import com.melmemex.widget.BaseViewHolder

class ChangeChildViewHolder(resId: Int, parent: ViewGroup) : BaseViewHolder<Child>(resId, parent) {
    private lateinit var tv_school: TextView
    private lateinit var tv_child_name: TextView
    private lateinit var layout_child: View

    /**
     * bind writes to these lateinit views, so calling it before init has run fails.
     */
    override fun init(context: Context) {
        super.init(context)
        tv_school = itemView.findViewById(R.id.tv_school)
        tv_child_name = itemView.findViewById(R.id.tv_child_name)
        layout_child = itemView.findViewById(R.id.layout_child)
    }

    fun bind(item: Child, position: Int, selectChild: Child?) {
        super.bind(item, position)
        // Joins organization and campus with a hyphen; for example, organization A and campus B
        // show as "A-B".
        tv_school.text = "${item.organizationName}-${item.campusName}"
        tv_child_name.text = item.chineseName
        // Rows are matched by id, so a re-fetched copy of the same child still shows as selected.
        // A null selection highlights no row.
        layout_child.isSelected = selectChild != null && selectChild.id == item.id
    }


}
