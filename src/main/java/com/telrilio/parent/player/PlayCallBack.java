/*
 * Per-item playback callbacks that SimplePlayer fires with the item's playlist index. onResume and
 * onPause have empty defaults, and onComplete fires when the playlist has no next item.
 */
package com.telrilio.parent.player;

public interface PlayCallBack {

    /**
     * 开始播放回调
     *
     */
    void onPlayStart(int index, Media media);

    /**
     * 播放完成回调
     *
     */
    void onPlayEnd(int index, Media media);

    /**
     * 恢复播放
     *
     */
    default void onResume(int index, Media media) {

    }

    /**
     * 暂停播放
     *
     */
    default void onPause(int index, Media media) {

    }

    /**
     * 播放错误
     *
     */
    void onError(int index, Exception exception);

    /**
     * 播放结束
     */
    void onComplete();

}
