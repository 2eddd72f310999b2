/*
 * No-op PlayerEventListener for subclasses that need only some of the three callbacks.
 */
package com.telrilio.parent.player;

public class SimplePlayerEventListener implements PlayerEventListener {

    @Override
    public void onPlayerStateChanged(int status) {

    }

    @Override
    public void onResourceReady() {

    }

    @Override
    public void onPlayerError(Exception error) {

    }

}
