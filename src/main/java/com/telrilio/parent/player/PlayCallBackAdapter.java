/*
 * Empty bodies for every abstract PlayCallBack method, so a subclass overrides only what it needs;
 * onResume and onPause keep their defaults.
 */
package com.telrilio.parent.player;

public class PlayCallBackAdapter implements PlayCallBack {

    @Override
    public void onPlayStart(int index, Media media) {

    }

    @Override
    public void onPlayEnd(int index, Media media) {

    }

    @Override
    public void onError(int index, Exception exception) {

    }

    @Override
    public void onComplete() {

    }

}
