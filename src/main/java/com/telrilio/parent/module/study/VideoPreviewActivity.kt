/*
 * Plays two local video files side by side and lets the user confirm them as a check-in, either
 * retry the recording, or close the screen. The two files are a source video and a recording.
 * After both paths are checked, onCreate gives each file its own SimplePlayer. Each player records
 * its duration the first time it reports ready. startPlay begins playback only once both durations
 * are known and positive, then posts stopPlayRunnable on the handler. That runnable pauses and
 * restarts the pair after the shorter duration, so both clips loop together. isPlaying and the two
 * durations are shared by the listeners, the lifecycle callbacks and the runnable, which together
 * decide when a loop may start.
 */
package com.telrilio.parent.module.study

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.ViewGroup

import com.google.android.exoplayer2.ui.PlayerView
import com.telrilio.parent.R
import com.telrilio.parent.event.CheckInEvent
import com.telrilio.parent.event.DismissTopMessageEvent
import com.telrilio.parent.http.BaseSubscriber
import com.telrilio.parent.module.checkin.CheckInActionType
import com.telrilio.parent.module.checkin.bean.CheckInResult
import com.telrilio.parent.module.checkin.bean.CheckInTask
import com.telrilio.parent.module.checkin.model.CheckInModel
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.MonthTest
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.player.SimplePlayerEventListener
import com.jiongbull.jlog.JLog
import com.melmemex.app.BaseActivity
import com.melmemex.statusbar.StatusBarCompat
import com.melmemex.utils.getStatusBarHeight
import com.melmemex.utils.SystemUIUtils
import com.melmemex.utils.ToastUtil
import com.trello.rxlifecycle2.android.ActivityEvent
import kotlinx.android.synthetic.main.activity_video_preview.*

import org.greenrobot.eventbus.EventBus
import kotlin.math.min

class VideoPreviewActivity : BaseActivity() {
    companion object {
        /**
         * The extra keys must match the ones read in onCreate; instClass goes under "classId".
         * Either path may be null here, but the activity shows a toast and finishes itself if
         * either is null or empty.
         */
        fun start(
            context: Context,
            videoPath: String?,
            recordVideoPath: String?,
            resourceVideoEntity: ResourceVideoEntity?,
            monthTest: MonthTest?,
            instClass: InstClass?
        ) {
            val intent = Intent(context, VideoPreviewActivity::class.java)
            intent.putExtra("videoPath", videoPath)
            intent.putExtra("recordVideoPath", recordVideoPath)
            intent.putExtra("data", resourceVideoEntity)
            intent.putExtra("monthTest", monthTest)
            intent.putExtra("classId", instClass)
            context.startActivity(intent)
        }
    }

    /**
     * These beans are passed on unchanged to RecordingActivity on retry and to the check-in
     * request; if any of them is null, confirming does nothing.
     */
    private var resourceVideoEntity: ResourceVideoEntity? = null
    private var monthTest: MonthTest? = null
    private var instClass: InstClass? = null

    /**
     * The layout is drawn under a transparent status bar, which is why onCreate adds the status
     * bar height to the top margins.
     */
    override fun initStateBar() {
        SystemUIUtils.setLayoutFullScreen(this)
        StatusBarCompat.setStatusBarDarkMode(this, false)
        StatusBarCompat.setStatusBarColor(this, Color.TRANSPARENT)
    }

    /**
     * Both paths stay empty until onCreate has checked them, and they are assigned only when both
     * checks pass.
     */
    private var mVideoPath = ""
    private var mRecordVideoPath = ""

    private var videoPlayer: SimplePlayer? = null
    /**
     * Each duration is null until its player first reports ready. A non-null value also marks that
     * player as handled, so later ready callbacks do not start playback again.
     */
    private var videoDuration: Long? = null
    private var recordVideoPlayer: SimplePlayer? = null
    private var recordVideoDuration: Long? = null

    /**
     * True from a successful startPlay until the next pause or stop; onResume and the post-layout
     * runnable check it so they don't schedule a second loop.
     */
    private var isPlaying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_preview)
        // Moves the close button down by the status bar height, keeping its own top margin.
        btn_close.layoutParams =
            (btn_close.layoutParams as ViewGroup.MarginLayoutParams).apply {
                setMargins(
                    leftMargin,
                    topMargin + this@VideoPreviewActivity.getStatusBarHeight(),
                    0,
                    0
                )
            }
        btn_close.setOnClickListener {
            onBackPressed()
        }

        layout_preview.layoutParams =
            (layout_preview.layoutParams as ViewGroup.MarginLayoutParams).apply {
                setMargins(
                    0,
                    this@VideoPreviewActivity.getStatusBarHeight(),
                    0,
                    0
                )
            }
        // getStringExtra returns null when the extra is missing, which the two checks below treat
        // the same as an empty path.
        val videoPath = intent.getStringExtra("videoPath")
        val recordVideoPath = intent.getStringExtra("recordVideoPath")
        resourceVideoEntity = intent.getParcelableExtra("data")
        monthTest = intent?.getParcelableExtra("monthTest")
        instClass = intent?.getParcelableExtra("classId")
        if (videoPath.isNullOrEmpty()) {
            ToastUtil.toast(this, "\u627e\u4e0d\u5230\u89c6\u9891\u6587\u4ef6")
            finish()
            return
        }
        if (recordVideoPath.isNullOrEmpty()) {
            ToastUtil.toast(this, "\u627e\u4e0d\u5230\u89c6\u9891\u6587\u4ef6")
            finish()
            return
        }
        mVideoPath = videoPath
        mRecordVideoPath = recordVideoPath

        // Retry reopens the recording screen with only the source video path and the beans, then
        // closes this preview; the current recording path is not passed on.
        btn_retry.setOnClickListener {
            RecordingActivity.start(this, mVideoPath, resourceVideoEntity, monthTest, instClass)
            finish()
        }

        // Both players are built on the application context and are released in onDestroy.
        videoPlayer = SimplePlayer(applicationContext)
        recordVideoPlayer = SimplePlayer(applicationContext)
        videoPlayer?.setPlayerEventListener(object : SimplePlayerEventListener() {
            override fun onResourceReady() {
                // Only the first ready callback stores the duration. Whichever player becomes
                // ready second is the one whose call to startPlay actually starts playback.
                if (videoDuration == null) {
                    videoDuration = videoPlayer?.duration
                    startPlay(videoDuration, recordVideoDuration)
                }
            }

            override fun onPlayerError(error: Exception) {
                ToastUtil.toast(
                    this@VideoPreviewActivity,
                    "\u52a0\u8f7d\u5408\u62cd\u89c6\u9891\u5931\u8d25"
                )
            }
        })
        // Runs after the first layout pass, giving one more start attempt in case both players
        // became ready before the view was measured; the flag keeps it from starting a second loop.
        findViewById<PlayerView>(R.id.recordVideoPlayerView).post(object : Runnable {
            override fun run() {
                if (!isPlaying) {
                    startPlay(videoDuration, recordVideoDuration)
                }
                JLog.e(
                    "recordVideoPlayerView",
                    "width:${recordVideoPlayerView.width},height:${recordVideoPlayerView.height}"
                )
            }
        })
        recordVideoPlayer?.setPlayerEventListener(object :
            SimplePlayerEventListener() {
            override fun onResourceReady() {
                if (recordVideoDuration == null) {
                    recordVideoDuration = recordVideoPlayer?.duration
                    startPlay(videoDuration, recordVideoDuration)
                }
            }

            override fun onPlayerError(error: Exception) {
                ToastUtil.toast(
                    this@VideoPreviewActivity,
                    "\u52a0\u8f7d\u5408\u62cd\u89c6\u9891\u5931\u8d25"
                )
            }
        })
        // The durations are read only in the ready callbacks, so nothing plays until both sources
        // have been prepared.
        videoPlayer?.setDataSource(Media.fromFile(mVideoPath))
        recordVideoPlayer?.setDataSource(Media.fromFile(mRecordVideoPath))
        videoPlayer?.prepareDataSource()
        recordVideoPlayer?.prepareDataSource()
        videoPlayer?.attachToPlayerView(videoPlayerView)
        recordVideoPlayer?.attachToPlayerView(recordVideoPlayerView)

        // The current durations are passed in, so tapping confirm before both players are ready
        // does nothing.
        btn_confirm.setOnClickListener {
            doCheckIn(videoDuration, recordVideoDuration, resourceVideoEntity, monthTest, instClass)
        }
    }

    /**
     * Example: with a 30000 source and a 25000 recording, both players start and stopPlayRunnable
     * is posted 25000 later; postDelayed reads that as milliseconds. The runnable then pauses the
     * pair and calls this method again.
     */
    private fun startPlay(videoDuration: Long?, recordVideoDuration: Long?) {
        if (
            videoDuration != null && videoDuration > 0 &&
            recordVideoDuration != null && recordVideoDuration > 0
        ) {
            videoPlayer?.play(true)
            recordVideoPlayer?.play(true)
            isPlaying = true
            val duration = min(videoDuration, recordVideoDuration)
            handle.postDelayed(stopPlayRunnable, duration)
        }
    }

    /**
     * After onStop has cancelled the loop and paused the players, this restarts them. On the first
     * resume the durations are usually still null, so nothing happens.
     */
    override fun onResume() {
        super.onResume()
        if (!isPlaying) {
            startPlay(videoDuration, recordVideoDuration)
        }
    }

    /**
     * Builds the composition task from both paths, the shorter duration and the save-to-album
     * checkbox state. It then hands the task to CheckInService and closes the screen.
     */
    fun doVideoComposition(
        videoDuration: Long,
        recordVideoDuration: Long,
        resourceVideoEntity: ResourceVideoEntity
    ) {
        val duration = min(videoDuration, recordVideoDuration)
        val task =
            CheckInTask(
                CheckInActionType.VIDEO_COMPOSITION,
                resourceVideoEntity,
                mVideoPath,
                mRecordVideoPath,
                duration,
                checkbox_save_to_album.isChecked,
                monthTest,
                instClass
            )
        JLog.e("doVideoComposition", "$task")
        CheckInService.start(this, task)
        finish()
    }

    /**
     * Does nothing unless both durations are positive and all three beans are non-null.
     */
    private fun doCheckIn(
        videoDuration: Long?,
        recordVideoDuration: Long?,
        resourceVideoEntity: ResourceVideoEntity?,
        monthTest: MonthTest?,
        instClass: InstClass?
    ) {
        if (
            videoDuration != null && videoDuration > 0 &&
            recordVideoDuration != null && recordVideoDuration > 0 &&
            resourceVideoEntity != null &&
            monthTest != null &&
            instClass != null
        ) {
            // The request is bound to DESTROY so its callbacks stop after the activity is
            // destroyed. On success it posts both events before starting the composition.
            CheckInModel.doCheckIn(resourceVideoEntity, monthTest, instClass)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : BaseSubscriber<CheckInResult>(getProgressDialog(false)) {
                    override fun onSuccess(t: CheckInResult) {
                        EventBus.getDefault().post(CheckInEvent(t))
                        EventBus.getDefault().post(DismissTopMessageEvent())
                        doVideoComposition(videoDuration, recordVideoDuration, resourceVideoEntity)
                    }
                })
        }
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler uses the main
     * looper and stopPlayRunnable runs on the UI thread.
     */
    private val handle = Handler()
    /**
     * Used only from onDestroy, just before the players are released.
     */
    private fun stopPlay() {
        videoPlayer?.stop(false)
        recordVideoPlayer?.stop(false)
        isPlaying = false
    }

    /**
     * Shared by the loop and onStop; clearing isPlaying lets onResume or the next startPlay call
     * start again.
     */
    private fun pausePlay() {
        videoPlayer?.pause()
        recordVideoPlayer?.pause()
        isPlaying = false
    }

    // Pauses both videos once the shorter one has played through, then starts them again
    private val stopPlayRunnable = object : Runnable {
        // Pausing first and then calling startPlay means each pass schedules exactly one new
        // runnable.
        override fun run() {
            pausePlay()
            JLog.e("stopPlayRunnable", "stop")
            startPlay(videoDuration, recordVideoDuration)
        }

    }

    override fun onStop() {
        super.onStop()
        // The pending runnable is removed first so the loop cannot restart playback while the
        // activity is in the background.
        handle.removeCallbacks(stopPlayRunnable)
        pausePlay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the loop and stops both players before releasing them.
        handle.removeCallbacks(stopPlayRunnable)
        stopPlay()
        videoPlayer?.release()
        recordVideoPlayer?.release()
    }
}
