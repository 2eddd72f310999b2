/*
 * Package-private ExoPlayer listener that overrides nothing, so every callback keeps the interface
 * default.
 */
package com.telrilio.parent.player;

import com.google.android.exoplayer2.Player;

class SimpleExoPlayerEventListener implements Player.EventListener {
}
