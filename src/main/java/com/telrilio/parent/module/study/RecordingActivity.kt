/*
 * Runs a timed recording beside a reference video. After a three-two-one-GO countdown with sound,
 * it plays the reference video in playerView while the front camera previews into a TextureView
 * and a MediaRecorder writes an mp4 to the external cache. Three triggers call handleStartRecord:
 * the end of the GO animation, the TextureView surface becoming available and the reference player
 * becoming ready. Recording only starts once the countdown flag, the camera, the recorder and a
 * known duration are all in place. A Handler then stops the recorder after the reference video's
 * duration and hands both file paths to VideoPreviewActivity; suspending tears down the camera and
 * recorder, retry rebuilds through init, and release frees everything.
 */
package com.telrilio.parent.module.study

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.TextureView
import android.view.WindowManager

import com.google.gson.Gson
import com.telrilio.parent.R
import com.telrilio.parent.crash.CrashReportHelper
import com.telrilio.parent.crash.CrashType
import com.telrilio.parent.event.DismissCheckInfoLayout
import com.telrilio.parent.module.media.bean.ResourceVideoEntity
import com.telrilio.parent.module.study.bean.InstClass
import com.telrilio.parent.module.study.bean.MonthTest
import com.telrilio.parent.music.PlayManager
import com.telrilio.parent.player.Media
import com.telrilio.parent.player.SimplePlayer
import com.telrilio.parent.player.SimplePlayerEventListener
import com.jiongbull.jlog.JLog
import com.melmemex.app.BaseActivity
import com.melmemex.statusbar.StatusBarCompat
import com.melmemex.utils.SystemUIUtils
import com.melmemex.utils.ToastUtil
import com.melmemex.utils.getStatusBarHeight
import com.melmemex.utils.switchVisible

import java.io.File
import java.util.UUID

import kotlinx.android.synthetic.main.activity_recording.*

import org.greenrobot.eventbus.EventBus

class RecordingActivity : BaseActivity() {

    /**
     * Both are only carried through from the launch intent to VideoPreviewActivity after a timed
     * stop.
     */
    private var monthTest: MonthTest? = null
    private var instClass: InstClass? = null

    private var simplePlayer: SimplePlayer? = null
    /**
     * Reference video length in milliseconds as reported by the player; null until the player is
     * ready and reset by initPlayer and release. It also serves as the delay after which
     * recordHandle stops the recording.
     */
    private var videoDuration: Long? = null
    private var videoPath: String? = null
    private var resourceVideoEntity: ResourceVideoEntity? = null
    /**
     * Absolute path of the mp4 being written; initMediaRecorder makes a fresh random name on every
     * call, so each attempt gets its own file.
     */
    private var recordVideoPath: String? = null
    private var readyGOPlayer: SimplePlayer? = null
    private var countdownTimePlayer: SimplePlayer? = null
    /**
     * Gate for handleStartRecord: set true when the GO animation ends and cleared by
     * pauseCountDown, so no recording starts before the countdown has run.
     */
    private var isCountDownFinish = false
    private var animatorSet: AnimatorSet? = null
    /**
     * Created while the activity is constructed on the main thread, so stopRecorderRunnable runs
     * there; its pending stop is removed on suspend and on release.
     */
    private val recordHandle = Handler()

    private var mCamera: Camera? = null
    //默认前置
    private val mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT
    private var mDisplayOrientation = 0
    /**
     * Each flag marks a one-time setup step that handleStartRecord skips on later calls;
     * releaseCamera, releaseMediaRecorder and onRecordSuspend clear them so the next attempt sets
     * up again.
     */
    private var initCameraSuccess = false
    private var initMediaRecorderSuccess = false
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Preview size chosen for the camera, in the camera's own landscape orientation;
     * updateTextureMatrix swaps width and height when the display is upright.
     */
    private var orgPreviewWidth = 0

    private var orgPreviewHeight = 0

    /**
     * Target size for both the preview and the recorded video; getPropPreviewSize falls back to
     * the widest size with the same 16:9 ratio when this exact size is missing.
     */
    private val SUGGEST_WIDTH = 1280
    private val SUGGEST_HEIGHT = 720
    /**
     * Lays the content out full screen behind a transparent status bar, which is why onCreate
     * pushes the close button down by the status bar height.
     */
    override fun initStateBar() {
        SystemUIUtils.setLayoutFullScreen(this)
        StatusBarCompat.setStatusBarDarkMode(this, false)
        StatusBarCompat.setStatusBarColor(this, Color.TRANSPARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recording)
        // Pauses the shared music player so it does not play over the countdown and the reference
        // video.
        PlayManager.getInstance(this).pause(true)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        videoPath = intent.getStringExtra("videoPath")
        resourceVideoEntity = intent.getParcelableExtra("data")
        monthTest = intent?.getParcelableExtra("monthTest")
        instClass = intent?.getParcelableExtra("classId")
        EventBus.getDefault().post(DismissCheckInfoLayout())
        val offsetLayoutParams = btn_close_check_in.layoutParams as ViewGroup.MarginLayoutParams
        offsetLayoutParams.setMargins(offsetLayoutParams.leftMargin, offsetLayoutParams.topMargin + getStatusBarHeight(), 0, 0)
        btn_close_check_in.layoutParams = offsetLayoutParams
        btn_close_check_in.setOnClickListener { onRecordSuspend(true) }
        // Exit finishes directly; the camera, recorder and players are then torn down through
        // onStop and onDestroy.
        btn_exit_check_in.setOnClickListener { finish() }
        // Retry only rebuilds the countdown and the player; the TextureView listener from
        // initTextureView stays in place, and the camera and recorder are set up again by
        // handleStartRecord after the new countdown ends.
        btn_retry_record.setOnClickListener {
            JLog.i("restartRecord", "restartRecord")
            init()
        }
        init()
        // The listener is attached after init, and a surface that becomes available during the
        // countdown only leads to an early return in handleStartRecord because isCountDownFinish
        // is still false.
        initTextureView()
    }

    override fun onPause() {
        super.onPause()
        JLog.e("onPause")
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen suspends rather than finishes; passing false also hides both video
        // views.
        onRecordSuspend(false)
    }

    /**
     * Back never calls super, so it cannot leave the screen: the first press suspends, and while
     * the suspend layout is visible it does nothing, leaving btn_exit_check_in as the way out.
     */
    override fun onBackPressed() {
        val isSuspend = layout_record_suspend.visibility == View.VISIBLE
        if (!isSuspend) {
            onRecordSuspend(true)
        }
    }

    /**
     * Freezes the session without finishing: the countdown and its sounds are paused, the
     * reference video paused, the scheduled stop dropped, the recorder released on a worker thread
     * and the camera released. Nothing recorded so far is handed on; the suspend layout then
     * offers retry or exit. With isUserClose false, as from onStop, playerView and surfaceView are
     * hidden too. Any exception is reported and logged instead of being thrown.
     */
    private fun onRecordSuspend(isUserClose: Boolean) {
        try {
            pauseCountDown()
            val start = System.currentTimeMillis()
            layout_record_suspend.switchVisible(true)
            btn_close_check_in.switchVisible(false)
            if (!isUserClose) {
                playerView.switchVisible(false)
                surfaceView.switchVisible(false)
            }
            layout_recording.switchVisible(false)
            layout_count_down.switchVisible(false)
            if (simplePlayer != null && simplePlayer!!.isPlaying) {
                simplePlayer?.pause()
            }
            // Without this the pending stop would still fire, call stopRecord and open the preview
            // for an abandoned attempt.
            recordHandle.removeCallbacks(stopRecorderRunnable)
            JLog.e("onRecordSuspend", "暂停播放耗时:${System.currentTimeMillis() - start}")
            // The recorder is released on a separate thread to keep this path off the UI thread;
            // the fields are cleared here, so a retry never sees or releases it twice. The timing
            // logs around it measure how long each step takes.
            val recorder = mediaRecorder
            mediaRecorder = null
            initMediaRecorderSuccess = false
            Thread {
                recorder?.release()
            }.start()
            JLog.e("onRecordSuspend", "停止录制耗时:${System.currentTimeMillis() - start}")
            // releaseCamera also clears initCameraSuccess, so the next handleStartRecord reopens
            // the camera.
            releaseCamera()
            JLog.e("onRecordSuspend", "释放相机耗时:${System.currentTimeMillis() - start}")
        } catch (e: Exception) {
            CrashReportHelper.catchException(e, CrashType.onRecordSuspend)
            JLog.e("onRecordSuspend", e)
        }
    }

    companion object {
        /**
         * The extra keys must match the ones read in onCreate, including "classId", which carries
         * the InstClass.
         */
        fun start(context: Context, path: String?, resourceVideoEntity: ResourceVideoEntity?, monthTest: MonthTest?, instClass: InstClass?) {
            val starter = Intent(context, RecordingActivity::class.java)
            starter.putExtra("videoPath", path)
            starter.putExtra("data", resourceVideoEntity)
            starter.putExtra("monthTest", monthTest)
            starter.putExtra("classId", instClass)
            context.startActivity(starter)
        }
    }

    /**
     * Resets the screen to the countdown state with both video views hidden, then starts the
     * countdown and prepares the reference player in parallel; recording starts from whichever of
     * the start triggers completes last.
     */
    private fun init() {
        layout_recording.switchVisible(false)
        layout_count_down.switchVisible(true)
        layout_record_suspend.switchVisible(false)
        btn_close_check_in.switchVisible(true)
        playerView.switchVisible(false)
        surfaceView.switchVisible(false)
        startCountDown()
        initPlayer()
    }

    /**
     * Builds the countdown timeline: three digit steps of 1232 ms each, played in sequence with
     * the countdown sound, then a 2016 ms GO step with its own sound, 3 * 1232 + 2016 = 5712 ms in
     * total. When GO ends the recording layout is shown, isCountDownFinish is set and startRecord
     * is tried. pauseCountDown runs first so a previous timeline is cancelled before a new one
     * replaces it.
     */
    private fun startCountDown() {
        pauseCountDown()
        animatorSet = null
        animatorSet = AnimatorSet()
        readyGOPlayer = SimplePlayer(this)
        readyGOPlayer?.setDataSource(Media.fromAssert("ready_go.mp3"))
        readyGOPlayer?.prepareDataSource()

        countdownTimePlayer = SimplePlayer(this)
        countdownTimePlayer?.setDataSource(Media.fromAssert("countdown_time.mp3"))
        countdownTimePlayer?.prepareDataSource()

        val animList = arrayListOf<Animator>()
        // i = 0, 1, 2 gives the labels "3", "2", "1".
        for (i in 0 until 3) {
            val textAnim = getTextAnim("${3 - i}", false)
            textAnim.duration = 1232
            animList.add(textAnim)
        }
        val countDownQueue = AnimatorSet()
        countDownQueue.playSequentially(animList)
        countDownQueue.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationStart(animation: Animator?) {
                super.onAnimationStart(animation)
                countdownTimePlayer?.play(true)
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                countdownTimePlayer?.stop(false)
            }
        })
        val goAnim = getTextAnim("GO", true)
        goAnim.duration = 2016
        goAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                super.onAnimationStart(animation)
                readyGOPlayer?.play(true)
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                readyGOPlayer?.stop(false)
                playerView.switchVisible(true)
                surfaceView.switchVisible(true)
                layout_recording.switchVisible(true)
                layout_count_down.switchVisible(false)
                layout_record_suspend.switchVisible(false)
                btn_close_check_in.switchVisible(true)
                // Set before startRecord, because handleStartRecord returns at once while this
                // flag is false.
                isCountDownFinish = true
                startRecord("SecondCountDownTimer")
            }
        })

        animatorSet?.playSequentially(countDownQueue, goAnim)
        animatorSet?.start()
    }

    /**
     * Returns one countdown step acting on tv_count_num: a digit shrinks from 3x to normal size
     * while its alpha rises from 0.6 to 1; GO does the same, then grows to 5x and fades to 0. The
     * text is set in onAnimationStart, so each label only appears when its own step begins inside
     * the sequence.
     */
    private fun getTextAnim(text: String, go: Boolean): Animator {
        var animatorSet = AnimatorSet()
        if (go) {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(tv_count_num, "scaleX", 3f, 1f, 5f),
                    ObjectAnimator.ofFloat(tv_count_num, "scaleY", 3f, 1f, 5f),
                    ObjectAnimator.ofFloat(tv_count_num, "alpha", 0.6f, 1f, 0f)
            )
        } else {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(tv_count_num, "scaleX", 3f, 1f),
                    ObjectAnimator.ofFloat(tv_count_num, "scaleY", 3f, 1f),
                    ObjectAnimator.ofFloat(tv_count_num, "alpha", 0.6f, 1f)
            )
        }

        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                super.onAnimationStart(animation)
                tv_count_num.text = text
            }
        })

        return animatorSet
    }

    /**
     * Unlike pauseCountDown this also releases both sound players; only release calls it.
     */
    private fun stopCountDown() {
        pauseCountDown()
        readyGOPlayer?.release()
        countdownTimePlayer?.release()
    }

    /**
     * Called both at the start of every new countdown and on suspend; the sound players are only
     * paused here, not released.
     */
    private fun pauseCountDown() {
        isCountDownFinish = false
        animatorSet?.cancel()
        readyGOPlayer?.pause()
        countdownTimePlayer?.pause()
    }

    /**
     * Hooks the TextureView lifecycle: a new surface tries to start recording, every new frame
     * recomputes the transform, and destruction frees all resources through release.
     */
    private fun initTextureView() {
        JLog.i("initTextureView", "videoDuration:$videoDuration")
        surfaceView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
                JLog.i("SurfaceTextureListener", "onSurfaceTextureSizeChanged-->>width:$width,height:$height")
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
                // Runs for each preview frame, so the transform follows changes in view size or
                // display rotation.
                updateTextureMatrix(surfaceView.width, surfaceView.height)
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                release()
                JLog.i("SurfaceTextureListener", "onSurfaceTextureDestroyed")
                // Returning true lets the TextureView release the SurfaceTexture itself, after
                // release has already stopped the camera that was drawing into it.
                return true
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                JLog.i("SurfaceTextureListener", "onSurfaceTextureAvailable")
                startRecord("onSurfaceTextureAvailable")
            }

        }
    }

    /**
     * Reused for every transform; updateTextureMatrix resets it before each use.
     */
    private val matrix = Matrix()
    /**
     * The TextureView stretches the camera buffer to the whole view; this keeps width at scale 1
     * and scales height so the preview's ratio is restored, then centres the result vertically.
     * Example, upright display, 1280x720 preview swapped to 720x1280, view 1080x2160: scaleY =
     * (1280 / 2160) * (1080 / 720) = 0.889, scaled height 1920, dy = (2160 - 1920) / 2 = 120.
     */
    private fun updateTextureMatrix(width: Int, height: Int) {
        val display = windowManager.defaultDisplay
        var isVertical = false
        when {
            display.rotation == Surface.ROTATION_0 -> isVertical = true
            display.rotation == Surface.ROTATION_180 -> isVertical = true
            display.rotation == Surface.ROTATION_90 -> isVertical = false
            display.rotation == Surface.ROTATION_270 -> isVertical = false
        }
        var previewWidth = orgPreviewWidth
        var previewHeight = orgPreviewHeight
        if (isVertical) {
            previewWidth = orgPreviewHeight
            previewHeight = orgPreviewWidth
        }
        val ratioSurface = width.toFloat() / height
        val ratioPreview = previewWidth.toFloat() / previewHeight
        JLog.d("updateTextureMatrix", "ratioSurface:$ratioSurface,ratioPreview:$ratioPreview")
        val scaleX = 1.0f
        val scaleY = (previewHeight.toFloat() / height) * (width.toFloat() / previewWidth)
        JLog.d("updateTextureMatrix", "scaleX:$scaleX,scaleY:$scaleY")
        matrix.reset()
        matrix.setScale(scaleX, scaleY)
        var scaledWidth = width * scaleX
        var scaledHeight = height * scaleY
        JLog.d("updateTextureMatrix", "scaledWidth:$scaledWidth,scaledHeight:$scaledHeight")
        var dx = (width - scaledWidth) / 2
        var dy = (height - scaledHeight) / 2
        JLog.d("updateTextureMatrix", "dx:$dx,dy:$dy")
        matrix.postTranslate(dx, dy)
        surfaceView.setTransform(matrix)
    }

    /**
     * Fires after the reference video's duration and ends the recording as a timed, non-user stop,
     * which moves on to the preview.
     */
    private val stopRecorderRunnable = object : Runnable {
        override fun run() {
            JLog.e("stopRecorderRunnable", "stopRecord()")
            stopRecord(false)
        }
    }

    /**
     * Clears videoDuration so that only the first onResourceReady after it records the duration
     * and calls startRecord. The player and its listener are built once and kept across retries;
     * each call only sets the data source again and re-attaches playerView. An empty path just
     * shows a toast and leaves videoDuration null, so recording never starts.
     */
    private fun initPlayer() {
        videoDuration = null
        if (videoPath.isNullOrEmpty()) {
            ToastUtil.toast(this, "加载合拍视频失败")
            return
        }
        if (simplePlayer == null) {
            simplePlayer = SimplePlayer(applicationContext)
            simplePlayer?.setPlayerEventListener(object : SimplePlayerEventListener() {

                override fun onResourceReady() {
                    if (videoDuration == null) {
                        // The recording is stopped after this same length, so its clip matches the
                        // reference video's duration.
                        videoDuration = simplePlayer?.duration
                        startRecord("initPlayer")
                    }
                    JLog.i("simplePlayer", "视频时长:${videoDuration.toString()}")
                }

                override fun onPlayerError(error: Exception) {
                    CrashReportHelper.catchException(error, CrashType.initCheckInVideo)
                    ToastUtil.toast(this@RecordingActivity, "加载合拍视频失败")
                }
            })
        }
        simplePlayer?.setDataSource(Media.fromFile(videoPath))
        simplePlayer?.prepareDataSource()
        simplePlayer?.attachToPlayerView(playerView)
    }

    /**
     * Picks a size for the target: an exact match wins; otherwise the widest size whose ratio
     * equals the target's ratio is taken; otherwise the first size in the list. Example, target
     * 1280x720 with sizes 1920x1080, 960x540, 640x480: no exact match, both 16:9 sizes pass,
     * 1920x1080 is returned. An empty list throws at list[0].
     */
    private fun getPropPreviewSize(list: List<Camera.Size>, width: Int, height: Int): Camera.Size {
        val ratio = width.toDouble() / height
        //遍历所有Size，找到跟expectSize最接近的size
        for (size in list) {
            if (size.width == width && size.height == height) {
                return size
            }
        }
        // Exact double comparison works for equal ratios: 1920 / 1080 and 1280 / 720 are the same
        // real value, and each division rounds it to the same double.
        val result = list.filter { it.width.toDouble() / it.height == ratio }.sortedByDescending { it.width }
        return if (result.isNotEmpty()) {
            result[0]
        } else {
            list[0]
        }
    }

    /**
     * Releases any open camera first, since the Camera API lets only one client hold a camera; if
     * no camera reports the requested facing, mCamera is left null.
     */
    private fun openCamera(facing: Int) {
        //释放摄像头资源
        if (mCamera != null) {
            releaseCamera()
        }
        //如果要打开前置摄像头，则先检查前置是否支持
        if (supportCameraFacing(facing)) {
            mCamera = Camera.open(facing)
        }
    }

    /**
     * Logs the supported video and preview sizes as JSON with 16:9 and 4:3 labels, sets the
     * display orientation, chooses the preview size and stores it for updateTextureMatrix, and
     * switches to continuous video focus where it is offered. supportedVideoSizes may be null,
     * hence the safe call on it.
     */
    private fun initCameraParameter() {
        val cameraParameters = mCamera?.parameters
        if (cameraParameters != null) {
            val videoSizes = cameraParameters.supportedVideoSizes
            val previewSizes = cameraParameters.supportedPreviewSizes
            val videoSizeInfo = videoSizes?.map {
                val rate = it.width.toDouble() / it.height
                var rateDesc = "$rate";
                when (rate) {
                    16.0 / 9.0 -> rateDesc = "16:9"
                    4.0 / 3.0 -> rateDesc = "4:3"
                }
                return@map hashMapOf("sizes" to "${it.width}x${it.height}", "desc" to rateDesc, "rate" to rate)
            }
            JLog.i("supportedVideoSizes", Gson().toJson(hashMapOf("supportedVideoSizes" to videoSizeInfo)))
            val previewSizeInfo = previewSizes.map {
                val rate = it.width.toDouble() / it.height
                var rateDesc = "$rate";
                when (rate) {
                    16.0 / 9.0 -> rateDesc = "16:9"
                    4.0 / 3.0 -> rateDesc = "4:3"
                }
                return@map hashMapOf("sizes" to "${it.width}x${it.height}", "desc" to rateDesc, "rate" to rate)
            }
            JLog.i("supportedPreviewSizes", Gson().toJson(hashMapOf("supportedPreviewSizes" to previewSizeInfo)))
            initCameraDisplayOrientation(this)
            val previewSize = getPropPreviewSize(previewSizes, SUGGEST_WIDTH, SUGGEST_HEIGHT)//在此获取合适size
            JLog.i("previewSize", "${previewSize.width}x${previewSize.height}")
            orgPreviewWidth = previewSize.width
            orgPreviewHeight = previewSize.height
            cameraParameters.setPreviewSize(previewSize.width, previewSize.height)
            if (cameraParameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                mCamera?.cancelAutoFocus()
            }
            mCamera?.parameters = cameraParameters
        }
    }

    /**
     * Reads videoDuration and the current surface at call time, so each trigger passes the latest
     * state.
     */
    private fun startRecord(from: String) {
        handleStartRecord(videoDuration, surfaceView.surfaceTexture, from)
    }

    /**
     * Opens the camera, configures it and starts its preview into the given surface. Returns false
     * when there is no surface yet or any step throws; in that case the camera is released, so the
     * next attempt opens it from scratch.
     */
    private fun initCamera(surfaceTexture: SurfaceTexture?): Boolean {
        if (surfaceTexture != null) {
            try {
                openCamera(mCameraFacing)
                initCameraParameter()
                mCamera?.setPreviewTexture(surfaceTexture)
                mCamera?.startPreview()
                return true
            } catch (e: Exception) {
                CrashReportHelper.catchException(e, CrashType.initCamera)
                releaseCamera()
            }
        }
        return false
    }

    /**
     * Single entry point for all start triggers. Setup runs lazily and once: the camera after the
     * countdown, the recorder only after the camera. The duration check comes after setup, so both
     * are ready even while the duration is missing. For example, GO ends before the player is
     * ready, setup runs and the call returns on a null duration; the later onResourceReady call
     * skips setup and starts at once. Starting means recording, playing the reference video and
     * scheduling stopRecorderRunnable after videoDuration milliseconds.
     */
    private fun handleStartRecord(videoDuration: Long?, surfaceTexture: SurfaceTexture?, from: String) {
        JLog.i("handleStartRecord", "from:$from -->>initCameraSuccess:$initCameraSuccess,initMediaRecorderSuccess:$initMediaRecorderSuccess")
        if (!isCountDownFinish) {
            return
        }
        if (!initCameraSuccess) {
            initCameraSuccess = initCamera(surfaceTexture)
        }
        if (initCameraSuccess) {
            if (!initMediaRecorderSuccess) {
                initMediaRecorderSuccess = initMediaRecorder()
            }
        }
        JLog.i("handleStartRecord", "from:$from -->>videoDuration:$videoDuration,surfaceTexture:${surfaceView.surfaceTexture == null},isCountDownFinish:$isCountDownFinish")
        if (videoDuration == null || videoDuration <= 0) {
            return
        }
        // Re-checks everything because either setup step above may have failed; a failed step is
        // tried again on the next trigger.
        if (!isCountDownFinish || !initCameraSuccess || !initMediaRecorderSuccess) {
            return
        }
        try {
            // If start throws, the reference video is not played and no stop is scheduled; only a
            // toast and a report follow.
            mediaRecorder?.start()
            simplePlayer?.play(true)
            recordHandle.postDelayed(stopRecorderRunnable, videoDuration)
        } catch (e: Exception) {
            ToastUtil.toast(this, "录制视频失败")
            JLog.e("startRecord", e)
            CrashReportHelper.catchException(e, CrashType.startRecord)
        }
    }

    /**
     * Prepares a MediaRecorder on the unlocked camera, writing to a new random file in
     * externalCacheDir; an existing recorder is reset and reused instead of being created again.
     * If any step throws, the recorder is released and false is returned, which leaves
     * initMediaRecorderSuccess false for the next trigger.
     */
    private fun initMediaRecorder(): Boolean {
        try {
            val fileName = UUID.randomUUID().toString() + ".mp4"
            recordVideoPath = File(externalCacheDir, fileName).absolutePath
            if (mediaRecorder == null) {
                mediaRecorder = MediaRecorder()
            } else {
                mediaRecorder?.reset()
            }
            mediaRecorder?.setOnErrorListener { mr, what, extra ->
                JLog.e("mediaRecorder", "OnErrorListener:what:$what,extra:$extra")
            }
            mediaRecorder?.setOnInfoListener { mr, what, extra ->
                JLog.i("mediaRecorder", "OnInfoListener:what:$what,extra:$extra")
            }
            val cameraParameters = mCamera?.parameters
            if (cameraParameters != null) {
                // A camera without separate video sizes (null) records at its preview sizes.
                val previewSizes = cameraParameters.supportedVideoSizes ?: cameraParameters.supportedPreviewSizes
                val previewSize = getPropPreviewSize(previewSizes, SUGGEST_WIDTH, SUGGEST_HEIGHT)//在此获取合适size
                JLog.i("previewVideoSize", "${previewSize.width}x${previewSize.height}")
                var videoH = previewSize.height
                var videoW = previewSize.width
                // The camera must be unlocked before MediaRecorder can take it over through
                // setCamera.
                mCamera?.unlock()
                mediaRecorder?.setCamera(mCamera)
                if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // The hint only marks the output file for rotation at playback; the frames
                    // themselves are not rotated.
                    mediaRecorder?.setOrientationHint(270)
                } else {
                    mediaRecorder?.setOrientationHint(90)//视频旋转90度
                }
                // MediaRecorder requires this order: sources, then output format, then output
                // file, size and encoders, then prepare; calls out of order throw
                // IllegalStateException.
                mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                mediaRecorder?.setVideoSource(MediaRecorder.VideoSource.CAMERA)
                mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                mediaRecorder?.setOutputFile(recordVideoPath)
                mediaRecorder?.setVideoSize(videoW, videoH)
                mediaRecorder?.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                mediaRecorder?.setAudioSamplingRate(44100)
                mediaRecorder?.setAudioEncodingBitRate(64000)
                mediaRecorder?.setAudioChannels(2)
                mediaRecorder?.setVideoEncodingBitRate(800000)
                mediaRecorder?.setVideoFrameRate(30)
                mediaRecorder?.prepare()
            }
            JLog.e("mediaRecorder", "prepare:成功")
        } catch (e: Exception) {
            releaseMediaRecorder()
            CrashReportHelper.catchException(e, CrashType.initMediaRecorder)
            JLog.e("mediaRecorder", "prepare:$e")
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Computes the rotation that makes the preview upright for the current display rotation and
     * applies it as the display orientation and the picture rotation, also keeping it in
     * mDisplayOrientation. Front camera with sensor orientation 270 at rotation 0: (270 + 0) % 360
     * = 270, mirrored to (360 - 270) % 360 = 90. Back camera with sensor 90 at rotation 0: (90 - 0
     * + 360) % 360 = 90.
     */
    private fun initCameraDisplayOrientation(activity: Activity) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(mCameraFacing, info)
        val rotation = activity.windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result: Int
        //前置摄像头要做镜像处理
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360
        } else {
            result = (info.orientation - degrees + 360) % 360
        }
        val cameraParameters = mCamera?.parameters
        mCamera?.setDisplayOrientation(result)
        cameraParameters?.setRotation(result)
        mCamera?.parameters = cameraParameters
        mDisplayOrientation = result

        JLog.i("屏幕的旋转角度 : " + rotation)
        JLog.i("setDisplayOrientation(result) : $result")
    }

    /**
     * 检测是否支持某个摄像头
     */
    private fun supportCameraFacing(facing: Int): Boolean {
        val cameraInfo = Camera.CameraInfo()
        val numberOfCameras = Camera.getNumberOfCameras()
        // Returns at the first camera that reports the facing; with no cameras the loop is empty
        // and false is returned.
        for (i in 0 until numberOfCameras) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == facing) {
                return true
            }
        }
        return false
    }

    /**
     * Stops the recorder, which finalises the file. On the timed stop (isUserStop false) it opens
     * VideoPreviewActivity with the reference and recorded paths and finishes. MediaRecorder.stop
     * throws when no usable data was recorded; the error is then reported, and on the timed path a
     * toast is shown while the screen stays open.
     */
    private fun stopRecord(isUserStop: Boolean) {
        try {
            val start = System.currentTimeMillis()
            JLog.i("mediaRecorder", "stop record at $start")
            mediaRecorder?.stop()
            // The elapsed time is divided by 1000 in integer arithmetic, so whole seconds are
            // logged; 1800 ms shows as 1.
            JLog.i("mediaRecorder", "stop---->>保存成功耗时:${(System.currentTimeMillis() - start) / 1000}")
            if (!isUserStop) {
                VideoPreviewActivity.start(this, videoPath, recordVideoPath, resourceVideoEntity, monthTest, instClass)
                finish()
            }
        } catch (e: Exception) {
            CrashReportHelper.catchException(e, CrashType.stopRecord)
            if (!isUserStop) {
                ToastUtil.toast(this, "stop失败")
            }
            JLog.e("mediaRecorder", "stop fail:$e")
        }
    }

    /**
     * Clearing initCameraSuccess even when no camera was open makes handleStartRecord try the
     * camera again.
     */
    private fun releaseCamera() {
        if (mCamera != null) {
            mCamera?.stopPreview()
            mCamera?.setPreviewCallback(null)
            mCamera?.release()
            mCamera = null
        }
        initCameraSuccess = false
    }

    private fun releaseMediaRecorder() {
        mediaRecorder?.release()
        mediaRecorder = null
        initMediaRecorderSuccess = false
    }

    private fun releasePlayer() {
        simplePlayer?.stop(true)
        simplePlayer?.release()
        simplePlayer = null
    }

    /**
     * 释放相关资源
     */
    private fun release() {
        stopCountDown()
        // With videoDuration null and the pending stop removed, handleStartRecord cannot start a
        // recording and the timed stop cannot fire on freed objects; this runs from onDestroy and
        // from surface destruction.
        videoDuration = null
        recordHandle.removeCallbacks(stopRecorderRunnable)
        releasePlayer()
        releaseMediaRecorder()
        releaseCamera()
        JLog.i("restartRecord", "releaseResource")
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }
}
