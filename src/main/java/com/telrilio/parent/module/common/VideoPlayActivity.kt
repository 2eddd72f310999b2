package com.telrilio.parent.module.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.google.android.exoplayer2.ui.PlayerView
import com.telrilio.parent.R
import com.telrilio.parent.module.media.exovideoplayer.ExoPlayerHelper
import com.telrilio.parent.music.PlayManager
import com.melmemex.app.BaseActivity

/**
 * Full-screen player of one video (a parent class video), with its title and a back button.
 */
class VideoPlayActivity : BaseActivity() {

    companion object {
        /**
         * Either extra may be null. A null URL is played as an empty string, and a null title
         * leaves the title text empty.
         */
        fun start(context: Context, title: String?, videoUrl: String?) {
            context.startActivity(Intent(context, VideoPlayActivity::class.java).apply {
                putExtra("title", title)
                putExtra("videoUrl", videoUrl)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window stays full screen, and the display stays on while the video is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_video_play)
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("title")
        findViewById<View>(R.id.iv_back).setOnClickListener { onBackPressed() }

        // The lesson audio must not play under the video.
        PlayManager.getInstance(this).pause()
        val playerView = findViewById<PlayerView>(R.id.playerView)
        ExoPlayerHelper.setupVideo(playerView)
        // After a rotation the video goes on from where it was.
        ExoPlayerHelper.playVideo(intent.getStringExtra("videoUrl") ?: "", savedInstanceState?.getLong("position") ?: 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This lets a recreated activity continue the video. With no player, 0 is saved, so
        // playback restarts from the beginning.
        outState.putLong("position", ExoPlayerHelper.player?.currentPosition ?: 0)
    }

    /**
     * The video may rotate with the device; a full-screen theme is exempt from the portrait lock.
     */
    override fun isFullScreenTheme(): Boolean {
        return true
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen pauses the video. Nothing here resumes it on return.
        ExoPlayerHelper.pause()
    }

    override fun onDestroy() {
        // The shared helper's player is freed with this screen.
        ExoPlayerHelper.release()
        super.onDestroy()
    }
}
