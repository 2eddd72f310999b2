/*
 * Draws one playlist row with a title, a highlight for the current video and a watched label. init
 * looks up the three views once into the lateinit fields, so bind must not run before it. bind
 * then sets colours in two passes, and the watched pass may overwrite the state colour set by the
 * first.
 */
package com.telrilio.parent.module.media

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.telrilio.parent.R
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.melmemex.widget.BaseViewHolder

class VideoPlayListViewHolder(resId: Int, parent: ViewGroup) : BaseViewHolder<ResourceVideoEntity>(resId, parent) {
    private lateinit var view_indicate: View
    private lateinit var tv_title: TextView
    private lateinit var tv_state: TextView


    override fun init(context: Context?) {
        view_indicate = itemView.findViewById(R.id.view_indicate)
        tv_title = itemView.findViewById(R.id.tv_title)
        tv_state = itemView.findViewById(R.id.tv_state)
    }

    fun bind(item: ResourceVideoEntity?, position: Int,video: ResourceVideoEntity?) {
        super.bind(item, position)
        tv_title.text = item?.courseMaterialName
        // The current video is compared with ==, so equality is whatever ResourceVideoEntity
        // defines. A null current video highlights no row. Each branch sets both colours, so a
        // recycled row does not keep the yellow.
        if (video!=null && video == item) {
            tv_title.setTextColor(ContextCompat.getColor(context, R.color.yellow))
            tv_state.setTextColor(ContextCompat.getColor(context, R.color.yellow))
        } else {
            tv_title.setTextColor(ContextCompat.getColor(context, R.color.text_third))
            tv_state.setTextColor(ContextCompat.getColor(context, R.color.text_third))
        }
        // A watched row shows the label in green, overriding the yellow or grey state colour set
        // above. Other rows hide it, so a recycled row does not keep it.
        if (item != null && item.watchedCount>0){
            tv_state.visibility=View.VISIBLE
            tv_state.text = "已学习"
            tv_state.setTextColor(ContextCompat.getColor(context, R.color.text_green))
        } else {
            tv_state.visibility=View.GONE
        }

    }
}
