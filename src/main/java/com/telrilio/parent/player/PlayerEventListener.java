/*
 * Player-level events from SimplePlayer: mapped PlayerState changes, readiness of the prepared
 * source, and errors.
 */
package com.telrilio.parent.player;

public interface PlayerEventListener {

    /**
     * 播放器状态改变
     */
    void onPlayerStateChanged(@PlayerState int status);

    /**
     * 资源准备完成
     */
    void onResourceReady();

    /**
     * 播放器错误
     *
     */
    void onPlayerError(Exception error);
}
