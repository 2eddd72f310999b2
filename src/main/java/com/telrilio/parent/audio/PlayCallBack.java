package com.telrilio.parent.audio;

import com.telrilio.english.player.Audio;

/**
 * 播放监听
 */
public interface PlayCallBack {
    /**
     * 开始播放
     */
    void onPlayStart(int startIndex, Audio audio);

    /**
     * 播放结束
     */
    void onPlayEnd(int endIndex, Audio audio);

    /**
     * 播放发生异常
     *
     * @param e 异常信息
     */
    void onError(Exception e);

    /**
     * 播放完成
     */
    void onComplete();

    /**
     * 播放取消
     */
    void onCancel();
}
