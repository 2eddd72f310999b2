/*
 * Binds each ResourceVideoEntity to an item_play_list row through VideoPlayListViewHolder, passing
 * the same curVideo to every row so the holder can highlight the current video.
 */
package com.telrilio.parent.module.media

import android.view.ViewGroup

import com.telrilio.parent.R
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.melmemex.widget.BaseRecyclerAdapter

class VideoPlayListAdapter(list: List<ResourceVideoEntity>?,var curVideo: ResourceVideoEntity?) : BaseRecyclerAdapter<ResourceVideoEntity, VideoPlayListViewHolder>(list) {
    override fun onViewHolderCreate(parent: ViewGroup, viewType: Int): VideoPlayListViewHolder {
        return VideoPlayListViewHolder(R.layout.item_play_list, parent)
    }

    override fun onViewHolderBind(holder: VideoPlayListViewHolder?, position: Int) {
        holder?.bind(getItem(position), position,curVideo)
    }
}
