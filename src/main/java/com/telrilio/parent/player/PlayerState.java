/*
 * Source-retained int codes that SimplePlayer.getPlayStatus derives from ExoPlayer's state; START
 * marks the first ready-and-playing report after preparation, and PLAYING marks later ones.
 */
package com.telrilio.parent.player;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PlayerState {

    /**
     * 播放器状态-闲置状态
     */
    int IDLE = 0x0;

    /**
     * 播放器状态-播放中
     */
    int PLAYING = 0x01;

    /**
     * 播放器状态-播放开始
     */
    int START = 0x02;

    /**
     * 播放器状态-已暂停
     */
    int PAUSE = 0x03;

    /**
     * 播放结束
     */
    int ENDED = 0x04;

    /**
     * 缓冲状态
     */
    int BUFFERING = 0x05;
}
