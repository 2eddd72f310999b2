/*
 * Binds each parent class item to a row that shows its title and a rounded cover image. The view
 * holder looks up its views once in init and registers the play button as a child click source,
 * which is what feeds the activity's item child click listener.
 */
package com.telrilio.parent.module.parentclass

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.telrilio.parent.R
import com.telrilio.parent.module.parentclass.bean.ParentClass
import com.telrilio.parent.utils.loadSimpleRound
import com.melmemex.widget.BaseRecyclerAdapter
import com.melmemex.widget.BaseViewHolder

class ParentClassAdapter : BaseRecyclerAdapter<ParentClass, ParentClassAdapter.ParentClassViewHolder>() {
    override fun onViewHolderCreate(parent: ViewGroup?, viewType: Int): ParentClassViewHolder =
        ParentClassViewHolder(R.layout.item_parent_class, parent)


    class ParentClassViewHolder(resId: Int, parent: ViewGroup?) : BaseViewHolder<ParentClass>(resId, parent) {
        private lateinit var tv_class_name: TextView
        private lateinit var iv_cover: ImageView
        private lateinit var btn_play: View

        override fun init(context: Context?) {
            super.init(context)
            tv_class_name = itemView.findViewById(R.id.tv_class_name)
            iv_cover = itemView.findViewById(R.id.iv_cover)
            btn_play = itemView.findViewById(R.id.btn_play)
            addOnChildItemClickListener(btn_play)
        }

        override fun bind(item: ParentClass?, position: Int) {
            super.bind(item, position)
            val title = item?.title
            // A null item or a blank title shows a placeholder instead of an empty label.
            tv_class_name.text = if (title.isNullOrEmpty()) "无" else title

            // The corner radius comes from a dimension resource, and coverUrl may be null.
            iv_cover.loadSimpleRound(item?.coverUrl, R.dimen.corner_item_parent_class)
        }
    }
}
