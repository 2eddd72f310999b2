/*
 * Implements every PlayCallBack method as an empty body, so a listener can extend it and override
 * only the events it cares about.
 */
package com.telrilio.parent.audio;

import com.telrilio.english.player.Audio;

public class PlayCallBackAdapter implements PlayCallBack {
    @Override
    public void onPlayStart(int startIndex, Audio audio) {

    }

    @Override
    public void onPlayEnd(int endIndex, Audio audio) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onCancel() {

    }
}
