/*
 * Draws one play-list row with a title, a duration and a side indicator. When the row's songId
 * matches PlayManager's current song, the row turns yellow and animated. Views are looked up once
 * in init and reused by every bind.
 */
package com.telrilio.parent.module.media

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.telrilio.parent.R
import com.telrilio.parent.module.media.bean.ResourceAudioEntity
import com.telrilio.parent.music.PlayManager
import com.telrilio.parent.utils.TimeUtil
import com.telrilio.parent.widget.AudioAnimView
import com.melmemex.utils.switchVisible
import com.melmemex.widget.BaseViewHolder

class AudioPlayListViewHolder(resId: Int, parent: ViewGroup?) : BaseViewHolder<ResourceAudioEntity>(resId, parent) {
    private lateinit var  tv_title: TextView
    private lateinit var  tv_state  : TextView
    private  lateinit var iv_state: AudioAnimView
    private  lateinit  var view_indicate: View
    override fun init(context: Context?) {
        view_indicate= itemView.findViewById(R.id.view_indicate)
        tv_title = itemView.findViewById(R.id.tv_title)
        tv_state = itemView.findViewById(R.id.tv_state)
        iv_state = itemView.findViewById(R.id.iv_state)
    }

    override fun bind(item: ResourceAudioEntity, position: Int) {
        super.bind(item, position)
        // Visible only when a song is loaded and its songId equals this row's, so with no current
        // song every row hides it.
        view_indicate.switchVisible( PlayManager.getInstance(context).currentSong != null && item.songId == PlayManager.getInstance(context).currentSong.songId)
        tv_title.text = item.songName
        // songDuration is formatted by TimeUtil.milliSecondToTime, and the text is set even when
        // the animation hides it.
        tv_state.text = TimeUtil.milliSecondToTime(item.songDuration)
        // The current song shows the playing animation instead of its duration
        if (PlayManager.getInstance(context).currentSong != null && item.songId == PlayManager.getInstance(context).currentSong.songId) {
            iv_state.switchVisible(true)
            tv_state.switchVisible(false)
            // The animation follows PlayManager's playing flag, so a redraw after a pause stops
            // the animation without hiding it.
            if (PlayManager.getInstance(context).isPlaying) {
                iv_state.play()
            } else {
                iv_state.pause()
            }
            tv_title.setTextColor(ContextCompat.getColor(context, R.color.yellow))
            tv_state.setTextColor(ContextCompat.getColor(context, R.color.yellow))
        } else {
            iv_state.switchVisible(false)
            tv_state.switchVisible(true)
            tv_title.setTextColor(ContextCompat.getColor(context, R.color.text_third))
            tv_state.setTextColor(ContextCompat.getColor(context, R.color.text_third))
        }
    }

}
