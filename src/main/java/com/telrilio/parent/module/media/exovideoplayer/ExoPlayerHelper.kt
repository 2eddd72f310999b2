/*
 * Keeps one app-wide ExoPlayer and wraps its playback calls. setupVideo must run first: it builds
 * the player on first use and attaches it to a PlayerView. Before that call, and after release,
 * every other method does nothing because of the null-safe calls. playVideo loads a URI through a
 * caching data source and starts it, while pause, play, toggle and seekTo only change
 * playWhenReady or the position of that same player.
 */
package com.telrilio.parent.module.media.exovideoplayer

import android.net.Uri
import android.util.Log
import com.blankj.utilcode.util.Utils
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.telrilio.parent.player.VideoCache

object ExoPlayerHelper {
    val TAG = "ExoPlayerHelper"
    var player: ExoPlayer? = null

    val exoPlayer: Player? get() = player

    /**
     * Returns 0 when there is no player; otherwise it returns the player's own value, which may be
     * its unset constant before the media length is known.
     */
    val duration: Long get() = player?.duration ?: 0

    val currentPosition: Long get() = player?.currentPosition ?: 0

    /**
     * create player and bind PlayerView
     */
    fun setupVideo(playerView: PlayerView) {
        // The player is created once; the view given is bound on every call.
        if (null == player) {
            player = SimpleExoPlayer.Builder(Utils.getApp()).build()
        }
        playerView.player = player
        player?.addListener(object : Player.EventListener {

            override fun onPlayerError(error: ExoPlaybackException) {
                Log.d(TAG, "error=${error.type}")
            }

            override fun onLoadingChanged(isLoading: Boolean) {
                Log.d(TAG, "onLoadingChanged isLoading=$isLoading")
            }


            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                Log.d(TAG, "onPlaybackParametersChanged playbackParameters=$playbackParameters")
            }


            override fun onSeekProcessed() {
                Log.d(TAG, "onSeekProcessed")
            }

            override fun onPositionDiscontinuity(reason: Int) {
                Log.d(TAG, "onPositionDiscontinuity reason=$reason")
            }
        })
    }

    /**
     * start play
     */
    fun playVideo(videoPath: String, lastPositionMs: Long = 0) {
        // Seeking before prepare matters: with lastPositionMs 5000, prepare is told not to reset
        // the position, so playback starts at 5000 ms of window 0.
        player?.seekTo(0, lastPositionMs)
        player?.playWhenReady = true

        val ds = CacheDataSourceFactory(
            VideoCache.getInstance(Utils.getApp()),
            DefaultDataSourceFactory(Utils.getApp(), "dt")
        )

        val mediaSource = ProgressiveMediaSource.Factory(ds).createMediaSource(Uri.parse(videoPath))
        // For 0 or less the position resets to the default start, and resetState true drops any
        // previously loaded media.
        player?.prepare(mediaSource, lastPositionMs <= 0, true)
    }

    /**
     * pause
     */
    fun pause() {
        player?.playWhenReady = false
    }

    /**
     * play
     */
    fun play() {
        player?.playWhenReady = true
    }

    /**
     * play or pause
     */
    fun toggle() {
        player?.let {
            it.playWhenReady = !it.playWhenReady
        }
    }

    fun seekTo(positionMs: Long) {
        // Set first, so any seek also resumes paused playback.
        player?.playWhenReady = true
        player?.seekTo(positionMs)
    }

    fun release() {
        player?.release()
        // Nulling the player lets the next setupVideo build a fresh one.
        player = null
    }
}
