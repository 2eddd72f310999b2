/*
 * Callbacks through which the music player reports its playlist, countdown, shutdown, play state
 * and play rule changes.
 */
package com.telrilio.parent.music

/**
 * 播放回调
 */
interface PlayerCallback {

    fun onPlayListPrepared(songs: List<Song>?)

    /**
     * 开始倒计时 ms
     * 当值为0时 表示结束
     */
    fun onCountdown(millisecond: Long)

    /**
     * 关闭服务
     */
    fun onShutdown()

    fun onPlayStateChanged(state: Int, song: Song?)

    fun onPlayRuleChanged(rule: Rule)
}
