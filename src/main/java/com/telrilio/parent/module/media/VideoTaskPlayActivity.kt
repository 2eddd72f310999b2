/*
 * Plays a list of lesson videos full-screen one after another, looping back to the first, and
 * reports viewing progress. The companion's start packs the class id, the list and a start index
 * into the intent; onCreate unpacks them, starts a once-a-second progress refresher on the main
 * looper and begins playback through ExoPlayerHelper. A player listener moves on when a video ends
 * or fails. mCurIndex picks the video for every report, mDuration collects whole seconds of videos
 * that reached their end, and mFailedInRow counts errors since the last ready state.
 */
package com.telrilio.parent.module.media

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.telrilio.parent.R
import com.telrilio.parent.event.VideoFinishEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.telrilio.parent.module.media.exovideoplayer.ExoPlayerHelper
import com.telrilio.parent.module.study.LessonType
import com.telrilio.parent.module.study.model.StudyModel
import com.telrilio.parent.utils.TimeUtil
import com.melmemex.app.BaseActivity
import kotlinx.android.synthetic.main.activity_video_task_play.*

import org.greenrobot.eventbus.EventBus

class VideoTaskPlayActivity : BaseActivity() {

    companion object {

        /**
         * The list may be null, in which case onCreate starts no video; index defaults to the
         * first entry and must lie inside the list.
         */
        fun start(context: Context, classId: Int, resourceVideoEntities: ArrayList<ResourceVideoEntity>?, index: Int = 0) {
            context.startActivity(Intent(context, VideoTaskPlayActivity::class.java).apply {
                putExtra("classId", classId)
                putExtra("mediaContent", resourceVideoEntities)
                putExtra("studyIndex", index)
            })
        }
    }

    /**
     * Read once from the intent in onCreate; every later lookup indexes it by mCurIndex.
     */
    var mResourceVideoEntities: List<ResourceVideoEntity>? = null
    var mCurIndex = 0
    var mClassId = 0
    var mHandler: Handler? = null
    /**
     * Seconds summed from videos that played to STATE_ENDED, e.g. 90 s + 120 s gives 210; the
     * current video's position is added only when study time is submitted.
     */
    var mDuration = 0
    /**
     * Reset to 0 on each STATE_READY, so only errors with no successful load between them count.
     */
    var mFailedInRow = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_task_play)

        mClassId = intent.getIntExtra("classId", mClassId)
        mResourceVideoEntities = intent.getParcelableArrayListExtra("mediaContent")
        mCurIndex = intent.getIntExtra("studyIndex", mCurIndex)
        mHandler = Handler(Looper.getMainLooper())
        // The runnable reposts itself every second until onDestroy clears the handler's queue.
        mHandler?.post(mProgressRunnable)

        ExoPlayerHelper.setupVideo(playerView)
        val savedPosition = getVideoPosition(this@VideoTaskPlayActivity)
        mResourceVideoEntities?.apply {
            // indexOfFirst gives -1 when no entry matches or nothing was saved, so playback then
            // starts from the beginning.
            val findIndex = this.indexOfFirst { it.uniqueId == savedPosition?.mediaId }
            // Resume from the cached position only when it belongs to the current video
            if (findIndex > -1 && mCurIndex == findIndex) {
                ExoPlayerHelper.playVideo(mResourceVideoEntities?.get(mCurIndex)?.videoUrl ?: "", savedPosition?.position?.toLong() ?: 0)
            } else {
                ExoPlayerHelper.playVideo(mResourceVideoEntities?.get(mCurIndex)?.videoUrl ?: "")
            }
        }

        iv_toggle.setOnClickListener { ExoPlayerHelper.toggle() }
        playerView.setControllerVisibilityListener { visibility ->
            if (visibility == View.VISIBLE) {
                layout_top.visibility = View.VISIBLE
                layout_bottom.visibility = View.VISIBLE
            } else {
                layout_top.visibility = View.GONE
                layout_bottom.visibility = View.GONE
            }
        }
        // Set once here, so the title stays on the first video's name after nextVideo moves on.
        findViewById<android.widget.TextView>(R.id.tv_title).text = mResourceVideoEntities?.get(mCurIndex)?.courseName
        iv_back.setOnClickListener { onBackPressed() }
        ExoPlayerHelper.exoPlayer?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        mFailedInRow = 0
                        if (playWhenReady) {
                            iv_toggle.setImageResource(R.drawable.video_click_play_selector)
                        } else {
                            iv_toggle.setImageResource(R.drawable.video_click_pause_selector)
                        }
                    }
                    // submitVideoFinished must run before nextVideo, because it reads mCurIndex,
                    // which still points at the video that just ended.
                    Player.STATE_ENDED -> {
                        submitVideoFinished()
                        // Duration is in milliseconds and integer division drops the fraction, so
                        // 95800 ms adds 95.
                        mDuration += (ExoPlayerHelper.duration / 1000).toInt()
                        nextVideo()
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                // A playback error skips to the next video without reporting it as watched or
                // adding its time to mDuration, until every video has failed in a row.
                if (++mFailedInRow < (mResourceVideoEntities?.size ?: 0)) nextVideo(false)
            }
        })
    }

    fun nextVideo(finished: Boolean = true) {
        // Captured before the index moves so the event can name the ended video.
        val lastEntity = mResourceVideoEntities?.get(mCurIndex)
        mCurIndex += 1
        // Wraps past the last entry, e.g. size 3 and index 2 becomes 3 and then 0.
        if (mResourceVideoEntities != null && mCurIndex == mResourceVideoEntities!!.size) {
            mCurIndex = 0
        }
        // The event carries both the video that just ended and the one about to start, and is
        // posted before the new one begins playing; a video that failed is not posted as finished.
        if (finished) EventBus.getDefault().post(VideoFinishEvent(lastEntity!!, mResourceVideoEntities?.get(mCurIndex)!!))
        ExoPlayerHelper.playVideo(mResourceVideoEntities?.get(mCurIndex)?.videoUrl
                ?: "")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flags set in onCreate can be cleared while the window is out of focus, so they are
        // set again each time focus returns.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        }
    }

    fun submitVideoFinished() {
        // Missing ids fall back to 0 and a missing lesson type to LessonType.FORMAL.value; only
        // success is logged.
        StudyModel.submitVideoWatched(mClassId, mResourceVideoEntities?.get(mCurIndex)?.courseLessonId
                ?: 0,
                mResourceVideoEntities?.get(mCurIndex)?.formalLessonType ?: LessonType.FORMAL.value,
                mResourceVideoEntities?.get(mCurIndex)?.courseMaterialId ?: 0)
                .subscribe(object : BaseSubscriber<Any>() {
                    override fun onSuccess(result: Any?) {
                        Log.d(TAG, "submitVideoWatched onSuccess")
                    }

                })
    }

    /**
     * Progress is a percentage, e.g. 30000 of 120000 ms gives 25; a zero duration, as before the
     * media is loaded, shows 0 instead of dividing by zero.
     */
    var mProgressRunnable: Runnable = object : Runnable {
        override fun run() {
            tv_position.text = TimeUtil.milliSecondToTime(ExoPlayerHelper.currentPosition)
            tv_duration.text = TimeUtil.milliSecondToTime(ExoPlayerHelper.duration)
            if (ExoPlayerHelper.duration.toInt() != 0) {
                exo_seekbar.progress = (ExoPlayerHelper.currentPosition * 100 / ExoPlayerHelper.duration).toInt()
            } else {
                exo_seekbar.progress = 0
            }
            mHandler?.postDelayed(this, 1000)
        }
    }

    override fun onBackPressed() {
        // Reported time is the finished videos' seconds plus whole seconds into the current one.
        submitStudyTime(mClassId, mResourceVideoEntities?.get(mCurIndex)?.courseLessonId
                ?: 0,
                mResourceVideoEntities?.get(mCurIndex)?.formalLessonType ?: LessonType.FORMAL.value,
                mResourceVideoEntities?.get(mCurIndex)?.courseMaterialId,
                mDuration + (ExoPlayerHelper.currentPosition / 1000).toInt())

        // The stored id and position are what onCreate compares against to resume the same video.
        saveVideoPosition(this@VideoTaskPlayActivity, mResourceVideoEntities?.get(mCurIndex)?.uniqueId
                ?: "", ExoPlayerHelper.currentPosition.toInt())
        // The player is released before finish, and onDestroy releases it again.
        ExoPlayerHelper.release()
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Submits and saves the same values as onBackPressed, but only pauses the player, so the
        // activity can carry on.
        submitStudyTime(mClassId, mResourceVideoEntities?.get(mCurIndex)?.courseLessonId
                ?: 0,
                mResourceVideoEntities?.get(mCurIndex)?.formalLessonType ?: LessonType.FORMAL.value,
                mResourceVideoEntities?.get(mCurIndex)?.courseMaterialId,
                mDuration + (ExoPlayerHelper.currentPosition / 1000).toInt())
        saveVideoPosition(this@VideoTaskPlayActivity, mResourceVideoEntities?.get(mCurIndex)?.uniqueId
                ?: "", ExoPlayerHelper.currentPosition.toInt())
        ExoPlayerHelper.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        ExoPlayerHelper.release()
        // Clearing every pending callback stops mProgressRunnable from touching views after
        // destruction.
        mHandler?.removeCallbacksAndMessages(null)
    }
}
