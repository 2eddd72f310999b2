/*
 * Gives PlayerCallback's play list, play rule, play state, countdown and shutdown callbacks empty
 * default bodies, so an implementer overrides only the events it cares about.
 */
package com.telrilio.english.music

import com.telrilio.parent.music.PlayerCallback
import com.telrilio.parent.music.Rule
import com.telrilio.parent.music.Song

interface SimplePlayerCallBack :
    PlayerCallback {
    /**
     * 列表准备好后的播放列表
     */
    override fun onPlayListPrepared(songs: List<Song>?) {
    }

    /**
     * 播放规则
     */
    override fun onPlayRuleChanged(rule: Rule) {
    }

    /**
     * 播放状态
     */
    override fun onPlayStateChanged(state: Int, song: Song?) {
    }

    /**
     * 定时器
     */
    override fun onCountdown(millisecond: Long) {
    }

    /**
     * 播放器关闭
     */
    override fun onShutdown() {
    }
}
