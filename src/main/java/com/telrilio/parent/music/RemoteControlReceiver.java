/*
 * Turns media-button broadcasts into playback commands on the shared PlayManager. It reads the
 * KeyEvent from the intent extras, acts only on key release, and maps the previous, next,
 * play/pause and stop keys to PlayManager calls.
 */
package com.telrilio.parent.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

/**
 * MediaButtonReceiver
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    private static final String TAG = RemoteControlReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive " + intent.getAction() + " " + intent.toString());
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            KeyEvent keyEvent = extras.getParcelable(Intent.EXTRA_KEY_EVENT);
            // Only ACTION_UP is handled, so one press, which sends both a down and an up event,
            // triggers a single command; intents with no key event are ignored.
            if (keyEvent == null ||
                    keyEvent.getAction() != KeyEvent.ACTION_UP) {
                return;
            }
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    PlayManager.getInstance(context).previous();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    PlayManager.getInstance(context).next();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    PlayManager.getInstance(context).dispatch();
                    break;
                // Stop pauses first and then releases the player, in that order; any key not
                // listed here is ignored.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Log.v(TAG, "KeyEvent.KEYCODE_MEDIA_STOP");
                    PlayManager.getInstance(context).pause();
                    PlayManager.getInstance(context).release();
                    break;
            }
        }
    }
}
