/*
 * Recycler adapter for the child list that highlights the row matching the adapter's current
 * selection.
 */
package com.telrilio.parent.module.user

import android.view.ViewGroup

import com.telrilio.parent.R
import com.telrilio.parent.module.user.bean.Child
import com.melmemex.widget.BaseRecyclerAdapter

class ChangeChildAdapter : BaseRecyclerAdapter<Child, ChangeChildViewHolder>() {

    /**
     * This is a plain property, so assigning it does not redraw any rows. The owner must refresh
     * the adapter afterwards.
     */
    var selectChild: Child? = null

    override fun onViewHolderCreate(parent: ViewGroup, viewType: Int) = ChangeChildViewHolder(R.layout.item_change_child, parent)
    override fun onViewHolderBind(holder: ChangeChildViewHolder?, position: Int) {
        if (holder != null) {
            val item = getItem(position)
            holder.bind(item, position, selectChild)
        }
    }
}
