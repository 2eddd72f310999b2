/*
 * Lists classes in a RecyclerView and highlights the selected one. The adapter holds
 * `selectClass`, and each bind compares a row's item with it by id. A match is painted in the
 * primary colour and every other row in the normal text colour. A changed `selectClass` shows up
 * only in rows that are rebound afterwards.
 */
package com.telrilio.parent.module.common

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import com.telrilio.parent.R
import com.telrilio.parent.module.study.bean.InstClass
import com.melmemex.widget.BaseRecyclerAdapter
import com.melmemex.widget.BaseViewHolder

class ChooseClassAdapter  : BaseRecyclerAdapter<InstClass, ChooseClassAdapter.ChooseClassViewHolder>() {

    /**
     * The selection is matched by `id`, not by instance, so a different `InstClass` object with
     * the same id is still highlighted.
     */
    var selectClass: InstClass? = null


    override fun onViewHolderCreate(parent: ViewGroup, viewType: Int): ChooseClassViewHolder {
        return ChooseClassViewHolder(R.layout.item_choose_class, parent)
    }

    override fun onViewHolderBind(holder: ChooseClassViewHolder?, position: Int) {
        // A null holder is skipped through the safe call.
        holder?.bind(getItem(position),position,selectClass)
    }

    class ChooseClassViewHolder(@LayoutRes resId: Int, parent: ViewGroup) : BaseViewHolder<InstClass>(resId,parent) {

        private lateinit var tv_class_name: TextView


        override fun init(context: Context) {
            super.init(context)
            tv_class_name =itemView.findViewById(R.id.tv_class_name)
        }


        fun bind(item: InstClass?,position: Int, selectClass: InstClass?) {
            super.bind(item, position)
            tv_class_name.text  = item?.name
            // This is false whenever either the item or the selection is null, so a null selection
            // highlights no row.
            val selected = item != null && selectClass != null && selectClass.id == item.id
            // The colour is set on every bind, so a recycled row that was highlighted is reset to
            // the normal colour.
            tv_class_name.setTextColor(if(selected) ContextCompat.getColor(context, R.color.colorPrimary) else ContextCompat.getColor(context, R.color.text_normal) )
        }
    }
}
