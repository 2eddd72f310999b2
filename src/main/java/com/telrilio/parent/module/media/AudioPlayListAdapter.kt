/*
 * Binds each ResourceAudioEntity to an AudioPlayListViewHolder inflated from item_play_list, and
 * the constructor passes its list straight to BaseRecyclerAdapter.
 */
package com.telrilio.parent.module.media

import android.view.ViewGroup

import com.telrilio.parent.R
import com.telrilio.parent.module.media.bean.ResourceAudioEntity
import com.melmemex.widget.BaseRecyclerAdapter

class AudioPlayListAdapter(audios: MutableList<ResourceAudioEntity>?) : BaseRecyclerAdapter<ResourceAudioEntity, AudioPlayListViewHolder>(audios) {
    override fun onViewHolderCreate(parent: ViewGroup?, viewType: Int): AudioPlayListViewHolder = AudioPlayListViewHolder(R.layout.item_play_list, parent)

    /**
     * A null holder is skipped; otherwise the item and its position go to bind.
     */
    override fun onViewHolderBind(holder: AudioPlayListViewHolder?, position: Int) {
        holder?.bind(getItem(position), position)
    }

}
