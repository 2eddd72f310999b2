/*
 * Plays a local audio file through the shared SimplePlayer and passes its playback events on to an
 * optional listener. Each call replaces the data source and callback of that one player, so a
 * newer call takes over playback events from an earlier one.
 */
package com.telrilio.parent.utils

import com.telrilio.parent.common.MyApp
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.PlayCallBack
import com.telrilio.parent.player.SimplePlayer

/**
 * AudioUtil
 *
 */

fun playLocal(voicePath: String, listener: PlayCallBack? = null) {
    val player = SimplePlayer.getInstance(MyApp.getInstance())
    player.setDataSource(Media.fromFile(voicePath))
    // Clears the old callback before setting the new one, so the previous caller's listener stops
    // getting events.
    player.setPlayCallBack(null)
    // Passes every event straight through. When listener is null, the events are simply dropped.
    player.setPlayCallBack(object : PlayCallBack {
        override fun onComplete() {
            listener?.onComplete()
        }

        override fun onPlayStart(position: Int, media: Media?) {
            listener?.onPlayStart(position, media)
        }

        override fun onPlayEnd(position: Int, media: Media?) {
            listener?.onPlayEnd(position, media)
        }

        override fun onError(position: Int, exception: Exception?) {
            listener?.onError(position, exception)
        }
    })
    player.prepareDataSource(true)
}
