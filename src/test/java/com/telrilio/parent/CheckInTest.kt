/*
 * Drives the check-in flow end to end under Robolectric: signing in, opening the check-in screen
 * from the home phase-test card, recording against a sample clip, previewing, and handing the task
 * to CheckInService, whose composing, uploading and submitting are then checked against the
 * server's logged requests and stored data. serviceHost must run before any service start is
 * delivered, because deliverServiceStart feeds every queued start into the one ServiceController
 * it creates. Robolectric only queues the app's startService calls, so each test pulls them off
 * itself. Clips are real H.264/AAC files made by an ffmpeg process at /usr/bin/ffmpeg.
 * FrontCamera.videoSizes is static, so a test that changes it puts it back in a finally block.
 */
package com.telrilio.parent

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Environment
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.melmemex.widget.LoadMoreRecycler
import com.telrilio.parent.module.checkin.model.CheckInModel
import com.telrilio.parent.module.common.Repository
import com.telrilio.parent.module.user.ChooseChildActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.melmemex.utils.MD5Utils
import com.telrilio.parent.module.checkin.CheckInActivity
import com.telrilio.parent.module.checkin.bean.CheckInTask
import com.telrilio.parent.module.common.CardAdapter
import com.telrilio.parent.module.common.getCheckInDownloadDir
import com.telrilio.parent.module.study.CheckInService
import com.telrilio.parent.module.study.ChooseClassDialog
import com.telrilio.parent.module.study.RecordingActivity
import com.telrilio.parent.module.study.VideoPreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Registers FrontCamera for every test of the class, so the recording screen's cameras report the
 * video sizes set in its companion.
 */
@Config(shadows = [CheckInTest.FrontCamera::class])
class CheckInTest : AppTest() {

    /** The device's camera: Robolectric's lists no video sizes; this one records 1280x720 too (unless videoSizes is null). */
    @Implements(Camera::class)
    class FrontCamera : ShadowCamera() {
        /**
         * Writes the comma-separated sizes under the platform's video-size-values key, which
         * Camera.Parameters reads for its supported video sizes; when videoSizes is null the key
         * is left out altogether.
         */
        @Implementation
        public override fun getParameters(): Camera.Parameters =
            super.getParameters().apply { videoSizes?.let { set("video-size-values", it) } }

        /**
         * Shared by all tests of the class; the preview-size test sets it to null and restores
         * this same value in its finally block.
         */
        companion object { var videoSizes: String? = "1280x720,640x480" }
    }

    /**
     * Set by serviceHost; it is lateinit, so calling deliverServiceStart before serviceHost
     * throws.
     */
    private lateinit var service: ServiceController<CheckInService>
    /**
     * Increased before each delivery, so the first start gets id 1 and each later one a new id.
     */
    private var startId = 0

    /** A short H.264/AAC clip, as the phone's camera would record (the host's part). */
    private fun mp4(file: File, seconds: Int = 2): File {
        // ffmpeg does not create folders, so the parent is made first; mkdirs returning false for
        // an existing folder is ignored.
        file.parentFile.mkdirs()
        // Two lavfi sources make a 320x240, 15 fps test pattern and a 440 Hz tone, each the given
        // seconds long; -y lets a file from an earlier call be overwritten.
        val process = ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=$seconds",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", file.path)
        // inheritIO sends ffmpeg's errors to the test output, and a non-zero exit fails the test
        // here rather than later inside the app.
        assertEquals(0, process.inheritIO().start().waitFor())
        return file
    }

    /** The system's side: storage, okdownload's provider, and one check-in service bound by the check-in screen and given each start. */
    private fun serviceHost() {
        // the system creates the app's providers at start; Robolectric leaves okdownload's out
        Robolectric.setupContentProvider(com.liulishuo.okdownload.OkDownloadProvider::class.java)
        // Total, free and available blocks are all 1 shl 20 = 1,048,576, so the root reads as
        // wholly free rather than full.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)   // free storage for downloads
        // Only create() runs now; onStartCommand comes later, once per delivered start, so the
        // test decides when each start reaches the service.
        service = Robolectric.buildService(CheckInService::class.java).create()
        // Any bind to CheckInService gets this instance's binder, so the screen that binds and the
        // starts delivered later act on one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CheckInService::class.java), service.get().onBind(null))
    }

    /** Hands the service the app's next start that carries the extra (a task, or the cancel); returns its task. */
    private fun deliverServiceStart(extra: String = "checkInTask"): CheckInTask? {
        var intent: Intent? = null
        waitFor("service start") {
            // Drains the queue of started services until one carries the extra; starts without it
            // are dropped on the way, and the sequence ends when the queue is empty, so the wait
            // polls again.
            intent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.hasExtra(extra) }
            intent != null
        }
        // Flags 0 and a fresh id, as for a new start of the already created service.
        service.withIntent(intent).startCommand(0, ++startId)
        // Null when the delivered intent carries no checkInTask extra.
        return intent!!.getParcelableExtra("checkInTask")
    }

    /**
     * Like waitFor, letting the screen's own delays (animations, timers) pass meanwhile, with the clock
     * kept at real time (a clock ahead of it would outlive this test in ButtonUtils' last click).
     */
    private fun until(what: String, timeoutMs: Long = 60000, condition: () -> Boolean) = waitFor(what, timeoutMs) {
        // How far Robolectric's paused clock trails the wall clock; after a 20 ms sleep between
        // polls, for example, the looper advances 20 ms and runs any delayed messages due in that
        // span.
        val behind = Instant.now().toEpochMilli() - ShadowSystem.currentTimeMillis()
        // Only moves forward: when the shadow clock is level or ahead nothing is run, and real
        // time closes the gap.
        if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(behind, TimeUnit.MILLISECONDS)
        condition()
    }

    /**
     * Same as AppTest's startIntent, but polls through until, so countdowns and timers posted with
     * a delay can run and start the screen.
     */
    private fun nextStarted(type: Class<out Activity>): Intent {
        var intent: Intent? = null
        until("start of ${type.simpleName}") {
            intent = shadowOf(app).nextStartedActivity
            intent != null && intent!!.component?.className == type.name
        }
        return intent!!
    }

    /** Signs in and opens the check-in screen from the home phase-test card. */
    private fun openCheckIn(): ActivityController<CheckInActivity> {
        // The service host is set up before sign-in so its binder is registered before the
        // check-in screen binds.
        serviceHost()
        val main = signIn()
        val cards = main.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = cards.adapter as CardAdapter
        // The card must carry its monthTest too, since the card can be in the list before its data
        // has arrived.
        waitFor("phase-test card") { adapter.data.any { it.type == 5 && it.monthTest != null } }
        val pos = adapter.data.indexOfFirst { it.type == 5 }
        // RecyclerView binds only rows near the visible area, so the card is scrolled to and
        // polled until its holder exists.
        cards.scrollToPosition(pos)
        waitFor("card shown") { cards.findViewHolderForAdapterPosition(pos) != null }
        cards.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.btn_start).performClick()
        val intent = nextStarted(CheckInActivity::class.java)
        // The main screen is paused by hand, as the system would when another screen comes in
        // front of it.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        // Built from the captured intent, so the screen gets the extras that the card put in.
        return Robolectric.buildActivity(CheckInActivity::class.java, intent).setup()
    }

    @Test
    fun recordsAPhaseTestVideoThatTheServiceComposesUploadsAndSubmits() {
        val checkInScreen = openCheckIn()
        val checkIn = checkInScreen.get()
        // the phase's lesson videos of the test's class, one of two already checked in
        until("lesson videos") { texts(checkIn.window.decorView).containsAll(listOf("Phonics A1 Saturday", "Phonics Starter", "Hello Song", "1/2", "开始打卡")) }

        // switch to the other class
        checkIn.findViewById<View>(R.id.tv_title_class_name).performClick()
        // Idling lets the dialog fragment's transaction commit before the fragment is looked up by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = checkIn.supportFragmentManager.findFragmentByTag(ChooseClassDialog.TAG) as ChooseClassDialog
        val classes = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("classes") { classes.findViewHolderForAdapterPosition(1) != null }
        // Position 1 is the second class in the dialog's list, the one not shown at first.
        classes.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        until("the other class's videos") { texts(checkIn.window.decorView).containsAll(listOf("Kids Talk K2 Sunday", "Kids Talk", "Toy Box", "开始打卡")) }

        // 开始打卡 asks for the record permissions; the user grants them
        checkIn.findViewById<View>(R.id.check_in_button).performClick()
        // Robolectric records the request instead of showing a dialog; the grant goes into the
        // app's shadow first so later permission checks pass, then the result is delivered with
        // every permission allowed.
        val ask = shadowOf(checkIn).lastRequestedPermission
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        checkIn.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // the sample is downloaded, cached by its URL's MD5, then recording starts
        val recordingIntent = nextStarted(RecordingActivity::class.java)
        // The expected cache file is the MD5 of the first video's URL inside the download folder;
        // it must match the path given to the recording screen and must not be empty.
        val sample = File(getCheckInDownloadDir(app), MD5Utils.stringToMD5(checkIn.mVideoList[0].videoUrl))
        assertEquals(sample.path, recordingIntent.getStringExtra("videoPath"))
        assertTrue(sample.length() > 0)
        // Paused as it would be behind the recording screen; resumed after the preview confirms so
        // its banner can show.
        checkInScreen.pause()
        // Two cameras, facing 0 and 1, with orientation 90 for the first and 90 + 180 * 1 = 270
        // for the second.
        for (facing in 0..1) ShadowCamera.addCameraInfo(facing, Camera.CameraInfo().also { it.facing = facing; it.orientation = 90 + 180 * facing })
        // Only created at first, so the surface below is in place before the rest of the life
        // cycle runs.
        val recording = Robolectric.buildActivity(RecordingActivity::class.java, recordingIntent).create()
        // the display gives the camera view its surface once it is laid out
        recording.get().findViewById<TextureView>(R.id.surfaceView).setSurfaceTexture(SurfaceTexture(0))
        recording.start().postCreate(null).resume().visible()
        // 3-2-1-GO, then it records for the sample's length and opens the preview
        val previewIntent = nextStarted(VideoPreviewActivity::class.java)
        // The camera records nothing under Robolectric, so the test writes a clip at the path the
        // recording screen chose.
        val recorded = mp4(File(previewIntent.getStringExtra("recordVideoPath")!!))
        // The recording screen must choose the app's external cache, which AppTest's mounted
        // storage makes available.
        assertEquals(app.externalCacheDir, recorded.parentFile)

        val preview = Robolectric.buildActivity(VideoPreviewActivity::class.java, previewIntent).setup().get()
        // The sample and the new recording each have their own player; both must be ready and set
        // to play before confirming.
        val players = listOf(R.id.videoPlayerView, R.id.recordVideoPlayerView).map { preview.findViewById<PlayerView>(it).player!! }
        until("both videos play") { players.all { it.playbackState == Player.STATE_READY && it.playWhenReady } }
        preview.findViewById<View>(R.id.btn_confirm).performClick()

        // the check-in is posted first without the new videos; the service composes, uploads both and submits their keys
        assertEquals(1, deliverServiceStart()!!.type)
        assertTrue(preview.isFinishing)
        checkInScreen.resume()
        banner(checkIn, "打卡成功")
        // 保存到相册 is ticked: the composed video is in the album too
        assertTrue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles().orEmpty().any { it.length() > 0 })
        // Student 101's stored check-in for this video; its two keys must equal exactly the set
        // the server received, so nothing else was uploaded.
        val record = server.student(101).getAsJsonObject("progress").getAsJsonObject("checkIns").getAsJsonObject("2|2|1202|3202")
        val keys = setOf(record.get("synthesizedVideoKey").asString, record.get("recordedVideoKey").asString)
        assertEquals(keys, server.uploads().keys)
        // Two posts: the first check-in without the videos and the submit carrying their keys.
        assertEquals(2, server.requests().count { it.startsWith("POST /inst/student/video/upload") })

        // all checked in: the button refuses another go
        assertTrue(texts(checkIn.window.decorView).contains("已打卡"))
        // Once every video is checked in, another tap only shows a toast.
        checkIn.findViewById<View>(R.id.check_in_button).performClick()
        assertEquals("暂不支持修改", ShadowToast.getTextOfLatestToast())
    }

    /** A check-in of the home phase test's first video as the preview hands it to the service. */
    private fun task(recordingSeconds: Int = 2): CheckInTask {
        // Fetches the data the home card uses through the app's Repository with blocking calls, so
        // the task is built from the server's current answers.
        val monthTest = Repository.studyApi.getMonthTestData().blockingFirst().result!!
        // first throws when no class has the test's id, failing the test here.
        val instClass = Repository.checkInApi.getCheckInClass().blockingFirst().result!!.first { it.id == monthTest.instClassId }
        val lesson = CheckInModel.getCheckInData(instClass, monthTest).blockingFirst().result!![0]
        // The video gets its class and lesson ids before it is packed into the task.
        val video = lesson.cooperationVideoList!![0].apply { instClassId = instClass.id; courseLessonId = lesson.courseLessonId }
        val sample = mp4(File(app.cacheDir, "sample.mp4"))
        val recording = mp4(File(app.externalCacheDir, "recording.mp4"), recordingSeconds)
        // Type 1 makes the service run from its first step, as the step list in the next test
        // shows.
        return CheckInTask(1, video, sample.path, recording.path, 2000, false, monthTest, instClass)
    }

    /**
     * Polls through until so the banner's own delayed showing can run.
     */
    private fun banner(activity: Activity, title: String) = until("banner $title") {
        texts(activity.window.decorView).contains(title)
    }

    /** Moves the deadline of the task's phase test on the server; returns the one it had. */
    private fun deadline(task: CheckInTask, sec: Long) = synchronized(server) {
        // Holds the server's lock while reading and writing its data; the class and the phase are
        // found by the task's ids, and first throws if either is missing.
        val cls = server.data().getAsJsonArray("classes").map { it.asJsonObject }.first { it.get("id").asInt == task.instClass!!.id }
        val phase = cls.getAsJsonArray("phases").map { it.asJsonObject }.first { it.get("phase").asInt == task.monthTest!!.phase }
        // Reads the old value before writing the new one, so the caller can put it back later.
        phase.get("gmtDeadlineSec").asLong.also { phase.addProperty("gmtDeadlineSec", sec) }
    }

    @Test
    fun eachStepReportsItsProgressRangeAndAFailedStepIsRetriedFromTheBanner() {
        val main = signIn()
        serviceHost()
        val steps = ArrayList<Pair<Int, Float>>()
        val reported = ArrayList<Float>()
        // The listener is set straight on the service instance, so it sees every step without the
        // check-in screen.
        service.get().progressListener = object : CheckInService.ProgressListener {
            override fun onStart(checkInTask: CheckInTask, progress: Float) { steps += checkInTask.type to progress }
            override fun onProgress(progress: Float) { reported += progress }
            override fun onSuccess(checkInTask: CheckInTask) {}
            override fun onFail(exception: Throwable) {}
        }
        // the phase closes while the videos are composed and uploaded: the submit is refused
        val task = task()
        // A deadline 60 s before now, in epoch seconds from the wall clock, makes the server
        // refuse the submit.
        val due = deadline(task, System.currentTimeMillis() / 1000 - 60)
        CheckInService.start(app, task)
        deliverServiceStart()
        banner(main, "打卡失败")
        // Start values are rounded to two places: 0.5812, for example, gives Math.round(58.12) =
        // 58 and 58 / 100 = 0.58; steps 1 to 4 must start at 0, 0.58, 0.78 and 0.98.
        assertEquals(listOf(1 to 0f, 2 to 0.58f, 3 to 0.78f, 4 to 0.98f), steps.map { it.first to Math.round(it.second * 100) / 100f })
        // Progress must never fall and must stop at 0.98, where the submit failed; the failure
        // message shows the whole list.
        assertTrue(reported.toString(), reported.zipWithNext().all { (a, b) -> b >= a } && Math.abs(reported.last() - 0.98f) < 1e-4)
        // Both videos were uploaded before the refusal, so the retry has nothing left to upload.
        assertEquals(2, server.uploads().size)

        // retry resends the task through the receiver from the submit step: nothing is uploaded again
        deadline(task, due)
        // The retry text is found among the screen's touchable views.
        main.window.decorView.touchables.first { it is TextView && it.text == "重试" }.performClick()
        val retried = deliverServiceStart()!!
        // The retried task comes back as type 4, the submit step, so the earlier steps are
        // skipped.
        assertEquals(4, retried.type)
        banner(main, "打卡成功")
        assertEquals(1.0f, reported.last())
        // Still two token requests after the retry, so the retry asked for no new upload.
        assertEquals(2, server.requests().count { it.startsWith("GET /file/qiniu/getAuth") })
        // single fails when no stored check-in, or more than one, has a composed video key.
        val record = server.student(101).getAsJsonObject("progress").getAsJsonObject("checkIns").entrySet().map { it.value.asJsonObject }.single { it.has("synthesizedVideoKey") }
        assertEquals(server.uploads().keys, setOf(record.get("synthesizedVideoKey").asString, record.get("recordedVideoKey").asString))
    }

    @Test
    fun switchingTheChildCancelsTheRunningCheckIn() {
        val main = signIn()
        serviceHost()
        var failed: Throwable? = null
        var composing = false
        service.get().progressListener = object : CheckInService.ProgressListener {
            override fun onStart(checkInTask: CheckInTask, progress: Float) {}
            override fun onProgress(progress: Float) { composing = true }
            override fun onSuccess(checkInTask: CheckInTask) {}
            override fun onFail(exception: Throwable) { failed = exception }
        }
        // A 60-second recording keeps composing busy long enough for the child switch to land
        // while it runs.
        CheckInService.start(app, task(recordingSeconds = 60))
        deliverServiceStart()
        // Set by the first progress report, so the switch happens during composing.
        waitFor("composing") { composing }

        main.findViewById<View>(R.id.navigation_me).performClick()
        main.findViewById<View>(R.id.layout_change_student).performClick()
        val choose = startedActivity(ChooseChildActivity::class.java)
        val list = choose.findViewById<LoadMoreRecycler>(R.id.recyclerView)
        waitFor("children") { list.findViewHolderForAdapterPosition(1) != null }
        // The second child in the list, so the selection really changes.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The child switch makes the app start the service with the cancel extra.
        deliverServiceStart("checkInTaskCancel")
        // Polls the JVM's child processes until none runs an ffmpeg command, so composing was
        // stopped, not left running.
        waitFor("ffmpeg stopped") { ProcessHandle.current().children().noneMatch { it.info().command().orElse("").endsWith("ffmpeg") } }
        // A cancel stops the service without reporting a failure, uploading anything or showing
        // the compose-failed text.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(null, failed)
        assertTrue(server.uploads().isEmpty())
        assertFalse(texts(main.window.decorView).contains("视频合成失败"))
    }

    @Test
    fun cancellingWhileTheComposedVideoUploadsSubmitsNothing() {
        signIn()
        serviceHost()
        var composed = false
        service.get().progressListener = object : CheckInService.ProgressListener {
            override fun onStart(checkInTask: CheckInTask, progress: Float) { composed = composed || checkInTask.type == 2 }
            override fun onProgress(progress: Float) {}
            override fun onSuccess(checkInTask: CheckInTask) {}
            override fun onFail(exception: Throwable) {}
        }
        val task = task()
        // the server is slow to give the upload token; meanwhile the check-in is cancelled, as a child switch does
        synchronized(server) {
            // While the test holds the server's lock, server code that locks it must wait, so the
            // token request is held back until the cancel is delivered.
            CheckInService.start(app, task)
            deliverServiceStart()
            // True once a step of type 2 starts, the step that follows composing.
            waitFor("composed") { composed }
            CheckInService.startCancel(app)
            deliverServiceStart("checkInTaskCancel")
        }
        // Waits 10 s for any submit; the wait must time out, so runCatching must hold a failure.
        assertFalse(runCatching { waitFor("a submit", 10000) { server.requests().any { it.startsWith("POST /inst/student/video/upload") } } }.isSuccess)
        assertTrue(server.uploads().isEmpty())
    }

    @Test
    fun aCameraWithoutVideoSizesOfItsOwnRecordsAtItsPreviewSize() {
        // With no video sizes of its own, the recording screen must still reach the preview; only
        // the preview's start is checked.
        FrontCamera.videoSizes = null
        try {
            for (facing in 0..1) ShadowCamera.addCameraInfo(facing, Camera.CameraInfo().also { it.facing = facing; it.orientation = 90 + 180 * facing })
            val intent = Intent(app, RecordingActivity::class.java).putExtra("videoPath", mp4(File(app.cacheDir, "sample.mp4")).path)
            val recording = Robolectric.buildActivity(RecordingActivity::class.java, intent).create()
            recording.get().findViewById<TextureView>(R.id.surfaceView).setSurfaceTexture(SurfaceTexture(0))
            recording.start().postCreate(null).resume().visible()
            nextStarted(VideoPreviewActivity::class.java)
        } finally {
            // Restored because the field is static and later tests expect the sizes.
            FrontCamera.videoSizes = "1280x720,640x480"
        }
    }

    @Test
    fun turningThePhoneWhileTheSampleDownloadsStillOpensTheRecording() {
        val checkInScreen = openCheckIn()
        val checkIn = checkInScreen.get()
        until("lesson videos") { texts(checkIn.window.decorView).containsAll(listOf("1/2", "开始打卡")) }
        checkIn.findViewById<View>(R.id.check_in_button).performClick()
        val ask = shadowOf(checkIn).lastRequestedPermission
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        checkIn.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Idling runs the work posted by the granted permissions, which begins the sample
        // download.
        shadowOf(Looper.getMainLooper()).idle()
        // the download's progress waits for the screen's thread, which turns the screen first
        Thread.sleep(2000)
        // A landscape configuration change recreates the screen during the download; the recording
        // screen must still start afterwards.
        checkInScreen.configurationChange(Configuration(checkIn.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        nextStarted(RecordingActivity::class.java)
    }
}
