/*
 * Plays short prompt sounds through the shared SimplePlayer instance. playWarning wraps a
 * completion lambda in a callback adapter, the asset-name overload wraps one asset in a list, and
 * the list overload installs a forwarding callback and starts preparation.
 */
package com.telrilio.parent.module.question

import com.telrilio.parent.common.MyApp
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.PlayCallBack
import com.telrilio.parent.player.PlayCallBackAdapter
import com.telrilio.parent.player.SimplePlayer

/**
 * 播放提示音，播放完成后回调
 */
fun playWarning(assertName: String, onCompletionListener: () -> Unit={}) {
    playWarningAudio(assertName, object : PlayCallBackAdapter() {
        override fun onComplete() {
            onCompletionListener()
        }
    })
}

//播放错误提示音
fun playWarningAudio(assertName: String, listener: PlayCallBack? = null) {
    playWarningAudio(arrayListOf(Media.fromAssert(assertName)), listener)
}

fun playWarningAudio(mediaList: List<Media>, listener: PlayCallBack? = null) {
    val player = SimplePlayer.getInstance(MyApp.getInstance())
    //播放提示音
    player.setDataSource(mediaList)
    // Any earlier caller's callback is dropped, so only the latest caller is notified.
    player.setPlayCallBack(null)
    player.setPlayCallBack(object : PlayCallBack {
        override fun onComplete() {
            listener?.onComplete()
        }

        override fun onPlayStart(position: Int, media: Media) {
            listener?.onPlayStart(position, media)
        }

        override fun onPlayEnd(position: Int, media: Media) {
            listener?.onPlayEnd(position, media)
        }

        override fun onError(position: Int, exception: Exception?) {
            // A failure on a one-item list is reported as completion, so callers waiting on
            // onComplete still continue; for longer lists the error is swallowed.
            if (mediaList.size <= 1) {
                listener?.onComplete()
            }
        }

    })
    player.prepareDataSource(true)
}
