/*
 * Shows a list of strings in a RecyclerView. Each row is inflated from dialog_item_text, and its
 * string is set on the tv_text view.
 */
package com.telrilio.parent.common

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.telrilio.parent.R
import com.melmemex.widget.BaseRecyclerAdapter
import com.melmemex.widget.BaseViewHolder

class SimpleTextAdapter :
    BaseRecyclerAdapter<String, SimpleTextAdapter.ChooseClassViewHolder>() {

    override fun onViewHolderCreate(
        parent: ViewGroup,
        viewType: Int
    ): ChooseClassViewHolder {
        return ChooseClassViewHolder(
            R.layout.dialog_item_text,
            parent
        )
    }

    class ChooseClassViewHolder(resId: Int, parent: ViewGroup) : BaseViewHolder<String>(resId, parent) {
        private lateinit var tv_text: TextView
        /**
         * The TextView is looked up once in init. bind relies on init having run first, or the
         * lateinit field throws.
         */
        override fun init(context: Context?) {
            super.init(context)
            tv_text = itemView.findViewById(R.id.tv_text)
        }

        override fun bind(data: String?, position: Int) {
            super.bind(data, position)
            // A null item shows as empty text.
            tv_text.text = data
        }
    }
}
